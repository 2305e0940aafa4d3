/*
 * Declares the authentication manager's contract. Beyond init, it holds plain data classes for
 * client credentials and for access tokens with creation and expiry times, tied to a user or a
 * client. It also holds a grant result that pairs a token with a retry timeout.
 */
package com.norrelio.adapi.manager;

import android.content.Context;

import java.util.Date;

public interface IAuthenticationManager extends IManager {
	public class ClientCrentical {
		public String m_client_id;
		public String m_client_secret;
	};

	public class AccesstokenInfo {
		public String m_accesstoken;
		public Date m_createtime;
		public Date m_expiretime;
	};

	public class AccesstokenInfoUser extends AccesstokenInfo {
		public String m_userid;
	};

	public class AccesstokenInfoClient extends AccesstokenInfo {
		public String m_clientid;
	};

	public class ClientCredential {
		public String clientId;
		public String clientSecret;
	};

	public class GrantResult {
		public AccesstokenInfo accessTokenInfo;
		public long retryTimeout;
	};

	public boolean init();
}
