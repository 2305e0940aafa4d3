package com.norrelio.adapi;

/**
 * Binder interface of SessionManagerService.
 */
interface ISessionManager {
    String getToken();
    String lookupKey(String password);
    String encryptText(String password);
    String decryptToken(String password);
    String getSessionId();
    String getSessionStatus();
    void clearSession();
    String readConfig(String obj);
    String fetchSetting(String obj);
    void logout();
    void recordEvent(long time, String key, int value);
}
