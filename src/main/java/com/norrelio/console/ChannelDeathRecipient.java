/*
 * Removes one callback from its channel's connection map when that callback's remote binder dies.
 * It locks the same channel monitor that close and keepAlive hold while broadcasting.
 */
package com.norrelio.console;

import android.os.IBinder;

import com.norrelio.adapi.IGeneralCallbackProto;

class ChannelDeathRecipient implements IBinder.DeathRecipient {
  public final NotificationManagerService.Channel channel;
  public final IGeneralCallbackProto callback;

  public ChannelDeathRecipient(NotificationManagerService.Channel channel,
      IGeneralCallbackProto callback) {
    this.channel = channel;
    this.callback = callback;
  }

  @Override
  public final void binderDied() {
    synchronized (channel) {
      channel.connections.remove(callback);
    }
  }
}
