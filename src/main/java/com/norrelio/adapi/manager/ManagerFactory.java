package com.norrelio.adapi.manager;

import java.util.HashMap;

public class ManagerFactory {
	private final static String TAG = "ManagerFactory";

	public final static String AuthenticationManager = "AuthenticationManager";
	
	private static HashMap<String, IManager> m_managers = new HashMap<String, IManager>();

	public static IManager getMananger(String mananger) {
		return m_managers.get(mananger);
	}

	public static IManager getAuthenticationManager() {
		return m_managers.get(AuthenticationManager);
	}

	// The current console keeps one manager, the authentication service, under AuthenticationManager.
	public static IManager getManager() {
		return m_managers.get(AuthenticationManager);
	}

	public static void setManager(IManager instance) {
		m_managers.put(AuthenticationManager, instance);
	}

	// Removes the manager only while it is still the one registered.
	public static void removeManager(IManager instance) {
		m_managers.remove(AuthenticationManager, instance);
	}

	static boolean RegisterManager(String name, IManager instance) {
		m_managers.put(name, instance);
		return true;
	}
}
