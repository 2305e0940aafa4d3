/*
 * Issues and checks access tokens held in memory. requestGrant asks the user manager whether a
 * username and password may log in and hands out one token per user. createToken and revokeToken
 * keep one token per provider under a "magic:" key in the same map, and isUserToken scans that map
 * to find password tokens. Client credentials get numbered ids and random secrets. setUserManager
 * must be called before requestGrant, otherwise every grant comes back empty.
 */
package com.norrelio.console;

import com.norrelio.adapi.IUserManager;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.manager.IAuthenticationManager;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthenticationService extends Thread implements IAuthenticationManager
{
    /**
     * Client id to secret, filled only by createClientCredential.
     */
    public final HashMap clientCredentials;

    /**
     * Token records keyed either by username or by "magic:" plus provider. Both kinds share this
     * map, and all changes happen under the object's lock.
     */
    public final HashMap accessTokens;

    public IUserManager userManager;

    /**
     * Builds a token that can't be reproduced. The current date text is prepended, 16 random salt
     * bytes are fed in first, and the MD5 digest is written as upper-case hex with one or two
     * digits per byte. Returns null if hashing throws.
     */
    public static String md5Hash(String value)
    {
        String hashed = null;

        value = new Date() + value;

        try
        {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");

            // Unpredictable salt so that tokens can't be derived from the time and the key
            byte salt[] = new byte[16];
            new SecureRandom().nextBytes(salt);
            algorithm.update(salt);

            byte digest[] = algorithm.digest(value.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();
            for (byte b : digest)
                hexString.append(Integer.toHexString(0xFF & b));
            hashed = hexString.toString().toUpperCase();
        }
        catch (Exception ex)
        {
        }

        return hashed;
    }

    public AuthenticationService()
    {
        this.clientCredentials = new HashMap();
        this.accessTokens = new HashMap();
    }

    @Override
    public final boolean init()
    {
        // Nothing to prepare: whoever creates the service registers it with ManagerFactory.
        return true;
    }

    @Override
    public final void run()
    {
        try
        {
            // An interrupt during the sleep throws and ends the loop through the empty catch.
            while (!Thread.interrupted())
            {
                Thread.sleep(10000L);
            }
        }
        catch (Exception ex)
        {
        }
    }

    public final synchronized GrantResult requestGrant(String username, String password)
    {
        AccesstokenInfo accesstokenInfo = null;
        GrantResult result = new GrantResult();
        long remainingTime = -1;

        try
        {
            // Zero means the login is allowed and a positive value is the wait before another try.
            // Any other value, or a thrown exception, leaves the result empty.
            remainingTime = this.userManager.getRemainingTime(username, password);

            if ((remainingTime == 0))
            {
                String token;

                // An existing user token is reused, so repeated logins under the same name get the
                // same token.
                if (this.accessTokens.containsKey(username) && this.accessTokens.get(username) instanceof AccesstokenInfoUser)
                {
                    accesstokenInfo = (AccesstokenInfoUser) this.accessTokens.get(username);
                }
                else
                {
                    token = md5Hash(username);

                    accesstokenInfo = new AccesstokenInfoUser();

                    accesstokenInfo.m_accesstoken = token;
                    new Date();

                    this.accessTokens.put(username, accesstokenInfo);
                }

                result.accessTokenInfo = accesstokenInfo;
            }
            else if (remainingTime >= 1)
                result.retryTimeout = remainingTime;
        }
        catch (Exception ex)
        {
        }

        return result;
    }

    public final boolean isUserToken(String token)
    {
        AdapiContext.GrantType grantType = AdapiContext.GrantType.NONE;

        synchronized (this)
        {
            // Linear scan. Tokens made by createToken are AccesstokenInfoUser too, so they also
            // count as user tokens.
            for (Map.Entry pairs : (Iterable<Map.Entry>) this.accessTokens.entrySet())
            {
                AccesstokenInfo tokenInfo = (AccesstokenInfo) pairs.getValue();

                if (tokenInfo.m_accesstoken.equals(token))
                {
                    if (tokenInfo instanceof AccesstokenInfoClient)
                        grantType = AdapiContext.GrantType.CLIENT_CREDENTIALS;
                    else if (tokenInfo instanceof AccesstokenInfoUser)
                        grantType = AdapiContext.GrantType.PASSWORD;

                    break;
                }
            }
        }

        return (grantType == AdapiContext.GrantType.PASSWORD);
    }

    public final synchronized ClientCredential createClientCredential(String p)
    {
        ClientCredential ret = null;

        if (p != null)
        {
            ret = new ClientCredential();
            // The id is the prefix plus the current count padded to six digits. For example,
            // prefix "kiosk" with two credentials already stored gives "kiosk000002". A null
            // prefix returns null.
            ret.clientId = p + String.format("%06d", clientCredentials.size());
            ret.clientSecret = UUID.randomUUID().toString();
            this.clientCredentials.put(ret.clientId, ret.clientSecret);
        }

        return ret;
    }

    public final synchronized void setUserManager(IUserManager p)
    {
        this.userManager = p;
    }

    public final synchronized void revokeToken(String provider, String token)
    {
        // Removes the provider's entry only when the caller presents its current token.
        String tokenKey = "magic" + ':' + provider;
        AccesstokenInfo tokenInfo = (AccesstokenInfo) accessTokens.get(tokenKey);

        if ((tokenInfo != null) && token.equals(tokenInfo.m_accesstoken))
            accessTokens.remove(tokenKey);
    }

    public final synchronized String createToken(String provider)
    {
        String tokenKey = "magic" + ':' + provider;
        // Any earlier token for this provider is dropped, so at most one stays valid.
        accessTokens.remove(tokenKey);

        String token_ = md5Hash(tokenKey);

        AccesstokenInfoUser tokenInfo = new IAuthenticationManager.AccesstokenInfoUser();
        tokenInfo.m_accesstoken = token_;
        new Date();
        accessTokens.put(tokenKey, tokenInfo);

        return token_;
    }
}
