package com.norrelio.adapi;

/**
 * Binder interface of CertificateManagerService.
 */
interface ICertificateManager {
    String getKeyStore(String requestText);
    String getCertificate(String requestText);
    String getCertificateChain(String requestText);
    String getCertificateInfo(String requestText);
    String getCertificateAlias(String requestText);
    String getPublicKey(String requestText);
    String insertCertificate(String requestText);
    String getSignature(String requestText);
    String listCertificates(String requestText);
    String exportCertificate(String param, boolean extended);
    String generateKeyPair(String param, boolean extended);
    String removeCertificate(String param, boolean extended);
    String deleteCertificate(String param, boolean extended);
    String installCertificate(String param, boolean extended);
    String importPrivateKey(String param, boolean extended);
    String signData(String param, boolean extended);
    String verifyCertificate(String param, boolean extended);
    String clearCertificates(String param, boolean extended);
}
