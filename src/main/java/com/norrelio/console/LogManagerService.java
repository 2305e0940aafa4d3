/*
 * Bound service that keeps device logs in a Room database named DeviceLog and hands clients
 * per-type IDeviceLogger binders. Each logger call turns a value and optional JSON data into a
 * serialized event and adds it to that logger's bounded queue under the shared lock, notifying
 * after each add. A worker thread started with AlarmRunnable code 1 runs alongside. Export and
 * query calls go through the DeviceLogAccess object. onDestroy sets stopped, wakes all waiters,
 * joins the worker and then closes the database.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.room.Room;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.IDeviceLogger;
import com.norrelio.adapi.ILogManager;
import com.norrelio.adapi.logging.DeviceLogProto.LogType;
import com.norrelio.util.CallableRunner;

import java.util.ArrayList;
import java.util.HashMap;

public class LogManagerService extends Service {
   public final static int defaultCode = 0;
   private final static String TAG = "LogManagerService";
   public final Object lock = new Object();
   public DeviceLogDatabase database;
   public DeviceLogAccess access;
   public HashMap loggers;
   public boolean stopped;
   public Thread worker;

   public final ILogManager.Stub binder = new ILogManager.Stub() {
      @Override
      public final byte[] exportLogs(int logType, String ns, long timeMillis, boolean isDaily, int days) {
         byte[] result = null;
         try {
            // LogType.forNumber gives null for an unknown number. Any exception, or a null result
            // from buildLog, makes the call return null.
            AbstractMessageLite logs = access.buildLog(
                  LogType.forNumber(logType), ns, timeMillis, isDaily, days);
            if (logs != null) {
               result = logs.toByteArray();
            }
         } catch (Exception e) {
            // null result returned
         }
         return result;
      }

      @Override
      public final String queryLogByKey(String query) {
         return CallableRunner
            .ofFunction(new DeviceLogTask(access, 1))
            .apply(query);
      }

      @Override
      public final String queryLogByName(String query) {
         return CallableRunner
            .ofFunction(new DeviceLogTask(access, 0))
            .apply(query);
      }

      @Override
      public final IDeviceLogger getDeviceLogger(int logType) {
         IDeviceLogger logger = null;
         try {
            // Only ADAPI_EVENT_LOG is registered in onCreate, so other types return null. The
            // catch also covers loggers being null after onDestroy.
            logger = (IDeviceLogger) loggers.get(LogType.forNumber(logType));
         } catch (Exception e) {
            // null logger returned
         }
         return logger;
      }

      @Override
      public final byte[] getLogData() {
         byte[] result = null;
         try {
            AbstractMessageLite logData = access.toProto();
            if (logData != null) {
               result = logData.toByteArray();
            }
         } catch (Exception e) {
            // null result returned
         }
         return result;
      }
   };

   /**
    * Blocks the caller while the logger's queue holds 100 or more entries, for at most five
    * seconds in total from the first wait. If the queue is full at uptime 1000 ms, a wake at 4000
    * ms leaves 2000 ms; if it is still full at 6000 ms, the entry is dropped.
    */
   public static void enqueueLog(LogManagerService service,
         DeviceLoggerImpl logger, byte[] data) {
      synchronized (service.lock) {
         final ArrayList queue = logger.queue;
         final int queueCapacity = 100;
         long startTime = 0;
         while (!service.stopped && queue.size() >= queueCapacity) {
            long time = SystemClock.uptimeMillis();
            // Zero marks that no wait has started yet, so the five seconds count from the first
            // time the queue was found full.
            if (startTime == 0) {
               startTime = time;
            }
            long remaining = 5000 - (time - startTime);
            if (remaining > 0) {
               try {
                  service.lock.wait(remaining);
               } catch (InterruptedException e1) {
                  // ignore
               }
            } else {
               Log.d(TAG, "drop due to timeout");
               return;
            }
         }
         // Once stopped is set the entry is dropped, even if space was freed.
         if (!service.stopped) {
            queue.add(data);
            // notify wakes one thread waiting on the lock after each add.
            service.lock.notify();
         } else {
            Log.d(TAG, "drop due to service stopped");
         }
      }
   }

   public class DeviceLoggerImpl extends IDeviceLogger.Stub {
      public final LogType logType;
      public final ArrayList queue;

      public DeviceLoggerImpl(LogType logType) {
         this.logType = logType;
         // The initial capacity matches the 100-entry limit enforced in enqueueLog.
         this.queue = new ArrayList<byte[]>(100);
      }

      /**
       * Parses JSON text into a protobuf Struct. Null input, or text that is not a valid JSON
       * object, yields null, and the event is still logged without data.
       */
      public static Struct parseStruct(String data) {
         Struct result = null;
         if (data != null) {
            try {
               Struct.Builder struct = Struct.newBuilder();
               JsonFormat.parser().merge(data, struct);
               result = struct.build();
            } catch (Exception e) {
               // null returned
            }
         }
         return result;
      }

      @Override
      public final void logEvent(int logType, String data) {
         // Each typed log method builds its event with a null first argument plus the given type
         // and value, serializes it and queues the bytes. logRaw queues the caller's bytes
         // unchanged.
         byte[] serialized = DeviceLogData.createEvent(null, logType, null, parseStruct(data)).toByteArray();
         enqueueLog(LogManagerService.this, this, serialized);
      }

      @Override
      public final void logInt(int logType, int value, String data) {
         byte[] serialized = DeviceLogData.createEvent(null, logType, value, parseStruct(data)).toByteArray();
         enqueueLog(LogManagerService.this, this, serialized);
      }

      @Override
      public final void logString(int logType, String text, String data) {
         byte[] serialized = DeviceLogData.createEvent(null, logType, text, parseStruct(data)).toByteArray();
         enqueueLog(LogManagerService.this, this, serialized);
      }

      @Override
      public final void logLong(long value, String data, int logType) {
         byte[] serialized = DeviceLogData.createEvent(null, logType, value, parseStruct(data)).toByteArray();
         enqueueLog(LogManagerService.this, this, serialized);
      }

      @Override
      public final void logDouble(int logType, double value, String data) {
         byte[] serialized = DeviceLogData.createEvent(null, logType, value, parseStruct(data)).toByteArray();
         enqueueLog(LogManagerService.this, this, serialized);
      }

      @Override
      public final void logBoolean(int logType, String data, boolean value) {
         byte[] serialized = DeviceLogData.createEvent(null, logType, value, parseStruct(data)).toByteArray();
         enqueueLog(LogManagerService.this, this, serialized);
      }

      @Override
      public final void logRaw(byte[] data) {
         enqueueLog(LogManagerService.this, this, data);
      }
   }

   @Override
   public final IBinder onBind(Intent intent) {
      return this.binder;
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      // open database
      try {
         database = Room.databaseBuilder(this, DeviceLogDatabase.class, "DeviceLog")
            .build();
         // If opening fails, access stays null, and exportLogs and getLogData then return null
         // through their catch.
         access = database.getDeviceLogAccess();
      } catch (Exception e) {
         Log.e(TAG, "database open: " + e);
      }
      // start worker
      stopped = false;
      loggers = new HashMap();
      loggers.put(LogType.ADAPI_EVENT_LOG, new DeviceLoggerImpl(LogType.ADAPI_EVENT_LOG));
      worker = new Thread(new AlarmRunnable(1, this), TAG);
      worker.start();
      // logging service started
      final IDeviceLogger logger = (IDeviceLogger) loggers.get(LogType.ADAPI_EVENT_LOG);
      try {
         // Queues event type 1 with no data on the new event logger, through the same path clients
         // use.
         logger.logEvent(1, null);
      } catch (RemoteException e) {
         // ignore
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      synchronized (lock) {
         // Setting stopped under lock and waking every waiter releases writers blocked in
         // enqueueLog, which then drop their entry.
         stopped = true;
         lock.notifyAll();
      }
      // join worker
      try {
         worker.join(30000);
      } catch (Exception e) {
         // ignore
      }
      // close database
      try {
         // The database is closed only after the worker has finished or the 30-second join has
         // timed out.
         database.close();
      } catch (Exception e) {
         Log.e(TAG, "database close: " + e);
      }
      // clear fields
      worker = null;
      loggers = null;
      access = null;
      database = null;
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      return START_NOT_STICKY;
   }
}
