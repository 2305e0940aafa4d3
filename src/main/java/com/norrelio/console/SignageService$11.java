/*
 * Answers token broadcasts for cloud permissions. A request creates a token through the
 * authentication manager and broadcasts it back, and an expiry revokes a named token. Both paths
 * act only for permissions in SignageService.cloudPermissions, and both do nothing when no
 * authentication manager is available.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrelio.adapi.manager.ManagerFactory;

class SignageService$11 extends BroadcastReceiver
{
    public final SignageService signageService;
    
    public SignageService$11(final SignageService signageService) {
        super();
        this.signageService = signageService;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals("norrelio.intent.action.REQUEST_TOKEN")) {
            String permission;
            // A request without a "permission" extra is treated as a request for the cloud-service
            // permission.
            if ((permission = intent.getStringExtra("permission")) == null) {
                permission = "norrelio.permission.CLOUD_SERVICE";
            }
            if (!SignageService.cloudPermissions.contains(permission)) {
                return;
            }
            final AuthenticationService authenticationService = (AuthenticationService)ManagerFactory.getAuthenticationManager();
            if (authenticationService != null) {
                final String token = authenticationService.createToken(permission);
                final Intent reportIntent = new Intent("norrelio.intent.action.REPORT_TOKEN");
                reportIntent.putExtra("token", token);
                // The report goes only to receivers that hold the requested permission, so the
                // token is not delivered to apps without it.
                this.signageService.sendBroadcast(reportIntent, permission);
            }
        }
        else if (action.equals("norrelio.intent.action.EXPIRE_TOKEN")) {
            final String permission = intent.getStringExtra("permission");
            // Unlike a request, an expiry has no default permission, and both the permission and
            // the token extras must be present before anything is revoked.
            if (permission == null || !SignageService.cloudPermissions.contains(permission)) {
                return;
            }
            final String token = intent.getStringExtra("token");
            if (token == null) {
                return;
            }
            final AuthenticationService authenticationService = (AuthenticationService)ManagerFactory.getAuthenticationManager();
            if (authenticationService != null) {
                authenticationService.revokeToken(permission, token);
            }
        }
    }
}
