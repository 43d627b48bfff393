/*
 * Static helpers that undo a login. logout asks the connection manager to log out and then runs a
 * callback; removeDataFromDB clears the local account tables; removeAccountFromSettings deletes
 * the platform account of type com.lge.jansky.account and can disable the settings app's
 * authenticator service. They share no state, since each call creates its own database or client
 * objects, and the caller chooses which steps run and in what order.
 */
package com.lge.jansky.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.provider.iface.AccountsDB2;
import com.lge.jansky.provider.iface.CallHistorySyncDB2;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.DeletedMessageDB;
import com.lge.jansky.provider.iface.DeviceServicesDB2;
import com.lge.jansky.provider.iface.EpdgAddressDB2;
import com.lge.jansky.provider.iface.JanskyServicesDB2;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.PendingMsisdnDB;
import com.lge.jansky.provider.iface.RcsMessageSyncDB2;
import com.lge.jansky.provider.iface.RegisteredDeviceDB2;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.log.Logger;

public class RemoveAccountHelper {
    
    public static void logout(Context context, Runnable onLoggedOut) {
        final ConnMngrClient connMngr = new ConnMngrClient(context);
        // Logout is sent only after the client reports it is connected; if it reports not
        // connected, nothing happens and onLoggedOut never runs.
        connMngr.initialize((connected, message) -> {
            if (!connected) return;
            
            connMngr.logout((progress, error) -> {
                // The callback runs for any logout reply, without checking progress or error.
                if (onLoggedOut == null) return;
                
                onLoggedOut.run();
            });
        });
    }

    public static void removeDataFromDB(Context context, boolean removeCache) {
        Logger.I("removeCache: %s", removeCache);
        
        if (removeCache) {
            CallHistorySyncDB2 callHistoryDB = new CallHistorySyncDB2(context);
            RcsMessageSyncDB2 rcsMessageDB = new RcsMessageSyncDB2(context);

            // Call history and RCS messages are deleted per line ID.
            for (MyLinesDB2.MyLine line : new MyLinesDB2(context).getAllLines()) {
                callHistoryDB.deleteCallHistoryByLineID(line.getId());
                rcsMessageDB.deleteRcsMessageByLineID(line.getId());
            }
        }

        AccountsDB2 accountsDB = new AccountsDB2(context); 
        // Line info is kept only when the cache is preserved and isRealTmoID reports true; either
        // a cache wipe or a false result removes it.
        if (removeCache || !accountsDB.isRealTmoID()) {
            new LineInfoDB(context).removeAllLineInfo();
        }

        new ServiceInstancesDB2(context).reset();
        new RegisteredDeviceDB2(context).reset();
        new RegisteredMsisdnDB2(context).reset();
        new DeviceServicesDB2(context).reset();
        new PendingMsisdnDB(context).reset();
        new DeletedMessageDB(context).reset();
        new EpdgAddressDB2(context).reset();
        new JanskyServicesDB2(context).reset();
        new CredentialsNV(context).reset();        
        // The accounts table is reset last, after isRealTmoID has already been read from it.
        accountsDB.reset();
    }
    
    public static void removeAccountFromSettings(Context context, boolean disable) {        
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (am == null) return;
        
        // Only the first account of this type is removed; getResult blocks until removal finishes,
        // so callers should not be on the main thread, and failures are logged rather than thrown.
        Account[] accounts = am.getAccountsByType("com.lge.jansky.account");
        if (accounts.length > 0) {
            AccountManagerFuture<Bundle> amFuture = am.removeAccount(accounts[0], null, null, null);
            try {
                amFuture.getResult();
            } catch (Exception e) {
                Logger.E(e);
            }
        }

        // The authenticator is disabled only when disable is true; setAccountEnabled(Context) is
        // the public way to turn it back on.
        if (disable) {
            setAccountEnabled(context, false);
        }
    }

    public static void setAccountEnabled(Context context) {
        setAccountEnabled(context, true);
    }
    
    private static void setAccountEnabled(Context context, boolean enabled) {
        Logger.I("Enable: %s", enabled);

        AppUtil.setEnabled(context, 
                           "com.lge.jansky.settings", 
                           "com.lge.jansky.settings.authenticator.AuthenticatorService",
                           enabled);
    }

}
