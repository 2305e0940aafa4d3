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

	public boolean init();

	public ClientCrentical registerClientCrential(String packagename);
	
	public boolean expireClientCrential(String clientid);

	public AccesstokenInfo grantAccessTokenByClientCrentical(ClientCrentical crential);

	public AccesstokenInfo grantAccessTokenByPassword(Context context, String username, String password);

	public boolean verifyAccessToken(String accesstoken);
	
	public boolean expireAccessToken(String accesstoken);
}
