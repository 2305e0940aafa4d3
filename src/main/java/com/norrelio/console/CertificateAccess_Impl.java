/*
 * Stores certificate records, their key stores and certificate authorities in a Room SQLite
 * database, and runs a per-record task state machine on top of those tables. The static request
 * handlers read a name from a JSON request and look the record up. Most of them then change its
 * state, bump its update stamp and set its refresh time from the elapsed-realtime clock. Each
 * writes the whole record back through updateData and returns it as JSON, or null on any refusal
 * or failure. The update stamp is stored in the taskId column, and updateTaskState only writes
 * while that column still matches, so a bumped stamp makes an older task's later writes affect no
 * row.
 */
package com.norrelio.console;

import android.database.Cursor;
import android.os.SystemClock;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class CertificateAccess_Impl extends CertificateAccess {
  // Database every adapter and statement is bound to; each method checks Room's
  // assertNotSuspendingTransaction before blocking work and opens and closes its own transaction
  // on it.
  public final CertificateDatabase_Impl __db;

  // Writes a whole CertificateData row, replacing any row that conflicts on a unique constraint;
  // createCertificate relies on a zero row id to get a fresh id.
  public final EntityInsertionAdapter<CertificateData> __insertionAdapterOfCertificateData;

  public final EntityInsertionAdapter<CertificateKeyStore> __insertionAdapterOfCertificateKeyStore;

  // Inserts authority rows only through getOrInsertAuthorityId; a constraint conflict aborts the
  // statement instead of replacing the existing authority.
  public final EntityInsertionAdapter<CertificateAuthority> __insertionAdapterOfCertificateAuthority;

  // Rewrites every column of a CertificateData row, matching on its id; updateData uses it, and
  // the handlers treat exactly one changed row as success.
  public final EntityDeletionOrUpdateAdapter<CertificateData> __updateAdapterOfCertificateData;

  // Each shared statement below compiles its SQL once and is handed out by acquire and returned by
  // release, so every method using one releases it in a finally block to keep it reusable.
  public final SharedSQLiteStatement __preparedStmtOfDeleteByName;

  public final SharedSQLiteStatement __preparedStmtOfSetRefreshTime;

  public final SharedSQLiteStatement __preparedStmtOfUpdateState;

  public final SharedSQLiteStatement __preparedStmtOfUpdateSync;

  // Clears only the lowest bit of CertificateData flags, the same bit that the update-sync
  // statement sets or clears.
  public final SharedSQLiteStatement __preparedStmtOfClearFlag;

  public final SharedSQLiteStatement __preparedStmtOfDetachKeyStores;

  public final SharedSQLiteStatement __preparedStmtOfUpdateFlagsByDataId;

  public final SharedSQLiteStatement __preparedStmtOfUpdateFlagsById;

  public final SharedSQLiteStatement __preparedStmtOfUpdateAuthorityId;

  public final SharedSQLiteStatement __preparedStmtOfUpdateAuthorityState;

  // Builds every adapter and shared statement up front against the given database; none of them
  // opens a connection until first used.
  public CertificateAccess_Impl(final CertificateDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfCertificateData = new EntityInsertionAdapter<CertificateData>(__db) {
      @Override
      public final String createQuery() {
        // nullif turns a bound id of 0 into NULL, so SQLite assigns a new id; for example a record
        // built with id 0 gets the next free id, while id 42 replaces row 42.
        return "INSERT OR REPLACE INTO `CertificateData` (`id`,`name`,`firstInstallTime`,`lastSyncTime`,`lastModifyTime`,`renewalDaysBeforeExpiration`,`usages`,`state`,`taskId`,`taskState`,`taskDetails`,`syncDetails`,`refreshTime`,`flags`,`request_subject`,`request_signatureAlgorithm`,`key_algorithm`,`key_size`,`provider_type`,`provider_url`,`provider_profile`,`provider_fingerprint`,`provider_fingerprintAlgorithm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public final void bind(final SupportSQLiteStatement statement,
          final CertificateData entity) {
        // The row id goes into the first placeholder, so a zero id triggers the nullif rule above.
        statement.bindLong(1, entity.rowId);
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.name);
        }
        final Long _tmp;
        // Dates are stored as epoch milliseconds through the converter; a null date is bound as
        // NULL rather than 0.
        _tmp = GenericConverters.dateToEpochMillis(entity.firstInstallTime);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = GenericConverters.dateToEpochMillis(entity.lastSyncTime);
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = GenericConverters.dateToEpochMillis(entity.lastModifyTime);
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_2);
        }
        if (entity.renewalDays == null) {
          statement.bindNull(6);
        } else {
          // The float renewal day count is widened to a double for SQLite and read back with
          // getFloat, so values round-trip at float precision.
          statement.bindDouble(6, entity.renewalDays.floatValue());
        }
        final String _tmp_3;
        // The usage set is joined into one encoded string; reading splits it again and rebuilds a
        // set.
        _tmp_3 = GenericConverters.joinEncodedSet(entity.usages);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_3);
        }
        final String _tmp_4;
        if (entity.state == null) {
          _tmp_4 = null;
        } else {
          // Enum states are stored by constant name, so renaming a constant makes stored rows read
          // back with a null state, while reordering constants does not change what is stored.
          _tmp_4 = entity.state.name();
        }
        if (_tmp_4 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_4);
        }
        // The update stamp is written into the taskId column; updateTaskState compares that column
        // to reject writes from superseded tasks.
        statement.bindLong(9, entity.updateStamp);
        final String _tmp_5;
        // JSON fields are stored as text through the converter and parsed again on read.
        _tmp_5 = GenericConverters.jsonToString(entity.taskState);
        if (_tmp_5 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_5);
        }
        final String _tmp_6;
        _tmp_6 = GenericConverters.jsonToString(entity.taskDetails);
        if (_tmp_6 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_6);
        }
        final String _tmp_7;
        _tmp_7 = GenericConverters.jsonToString(entity.syncDetails);
        if (_tmp_7 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_7);
        }
        if (entity.refreshTime == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.refreshTime);
        }
        statement.bindLong(14, entity.flags);
        // The embedded request group maps to two prefixed columns; when the group is null both are
        // bound NULL, and on read a group whose columns are all NULL comes back as null.
        final CertificateData.RequestColumns _tmpRequest = entity.request;
        if (_tmpRequest != null) {
          if (_tmpRequest.subject == null) {
            statement.bindNull(15);
          } else {
            statement.bindString(15, _tmpRequest.subject);
          }
          if (_tmpRequest.signatureAlgorithm == null) {
            statement.bindNull(16);
          } else {
            statement.bindString(16, _tmpRequest.signatureAlgorithm);
          }
        } else {
          statement.bindNull(15);
          statement.bindNull(16);
        }
        final CertificateData.KeyColumns _tmpKey = entity.key;
        if (_tmpKey != null) {
          if (_tmpKey.algorithm == null) {
            statement.bindNull(17);
          } else {
            statement.bindString(17, _tmpKey.algorithm);
          }
          if (_tmpKey.size == null) {
            statement.bindNull(18);
          } else {
            // Key size is stored as an integer column and read back with getInt.
            statement.bindLong(18, _tmpKey.size.intValue());
          }
        } else {
          statement.bindNull(17);
          statement.bindNull(18);
        }
        // The provider group spans five columns with the same rule: a null group writes five
        // NULLs, and five NULLs read back as a null group.
        final CertificateData.ProviderColumns _tmpProvider = entity.provider;
        if (_tmpProvider != null) {
          if (_tmpProvider.type == null) {
            statement.bindNull(19);
          } else {
            statement.bindString(19, _tmpProvider.type);
          }
          if (_tmpProvider.url == null) {
            statement.bindNull(20);
          } else {
            statement.bindString(20, _tmpProvider.url);
          }
          if (_tmpProvider.profile == null) {
            statement.bindNull(21);
          } else {
            statement.bindString(21, _tmpProvider.profile);
          }
          if (_tmpProvider.fingerprint == null) {
            statement.bindNull(22);
          } else {
            statement.bindString(22, _tmpProvider.fingerprint);
          }
          if (_tmpProvider.fingerprintAlgorithm == null) {
            statement.bindNull(23);
          } else {
            statement.bindString(23, _tmpProvider.fingerprintAlgorithm);
          }
        } else {
          statement.bindNull(19);
          statement.bindNull(20);
          statement.bindNull(21);
          statement.bindNull(22);
          statement.bindNull(23);
        }
      }
    };
    this.__insertionAdapterOfCertificateKeyStore = new EntityInsertionAdapter<CertificateKeyStore>(__db) {
      @Override
      public final String createQuery() {
        // Key store rows use the same zero-id rule and replace any row that conflicts on a unique
        // constraint.
        return "INSERT OR REPLACE INTO `CertificateKeyStore` (`id`,`dataId`,`dataName`,`authorityId`,`keystore`,`flags`,`subject`,`issuer`,`notBefore`,`notAfter`,`serialNumber`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public final void bind(final SupportSQLiteStatement statement,
          final CertificateKeyStore entity) {
        statement.bindLong(1, entity.id);
        // A null dataId marks a key store as detached; getDetachedKeyStoreIds selects exactly
        // those rows.
        if (entity.dataId == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.dataId);
        }
        if (entity.dataName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.dataName);
        }
        if (entity.authorityId == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.authorityId);
        }
        byte[] _tmp;
        if (entity.keystore != null) {
          try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The key store is serialized with the same fixed password literal that
            // getCertificateKeyStore uses to load it, so both must change together; if storing
            // throws, the blob column is written as NULL.
            entity.keystore.store(bos, "KEYSTORE_PASSWORD".toCharArray());
            _tmp = bos.toByteArray();
          } catch (final Exception ignored) {
            _tmp = null;
          }
        } else {
          _tmp = null;
        }
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindBlob(5, _tmp);
        }
        statement.bindLong(6, entity.flags);
        // A null info object writes NULL into all five info columns.
        if (entity.info != null) {
          if (entity.info.subject == null) {
            statement.bindNull(7);
          } else {
            statement.bindString(7, entity.info.subject);
          }
          if (entity.info.issuer == null) {
            statement.bindNull(8);
          } else {
            statement.bindString(8, entity.info.issuer);
          }
          final Long _tmp_1;
          _tmp_1 = GenericConverters.dateToEpochMillis(entity.info.notBefore);
          if (_tmp_1 == null) {
            statement.bindNull(9);
          } else {
            statement.bindLong(9, _tmp_1);
          }
          final Long _tmp_2;
          _tmp_2 = GenericConverters.dateToEpochMillis(entity.info.notAfter);
          if (_tmp_2 == null) {
            statement.bindNull(10);
          } else {
            statement.bindLong(10, _tmp_2);
          }
          byte[] _tmp_3;
          if (entity.info.serialNumber != null) {
            try {
              // toByteArray gives the two's-complement form, which the BigInteger byte constructor
              // reverses on read; for example 255 is stored as the two bytes 0x00 0xFF and read
              // back as 255.
              _tmp_3 = entity.info.serialNumber.toByteArray();
            } catch (final Exception ignored) {
              _tmp_3 = null;
            }
          } else {
            _tmp_3 = null;
          }
          if (_tmp_3 == null) {
            statement.bindNull(11);
          } else {
            statement.bindBlob(11, _tmp_3);
          }
        } else {
          statement.bindNull(7);
          statement.bindNull(8);
          statement.bindNull(9);
          statement.bindNull(10);
          statement.bindNull(11);
        }
      }
    };
    this.__insertionAdapterOfCertificateAuthority = new EntityInsertionAdapter<CertificateAuthority>(__db) {
      @Override
      public final String createQuery() {
        // Unlike the other inserts, a conflict here aborts and throws, so a duplicate authority is
        // never silently replaced.
        return "INSERT OR ABORT INTO `CertificateAuthority` (`id`,`cert`,`state`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public final void bind(final SupportSQLiteStatement statement,
          final CertificateAuthority entity) {
        statement.bindLong(1, entity.id);
        byte[] _tmp;
        if (entity.certificate != null) {
          try {
            // The certificate is stored in its encoded form, the same bytes findAuthorityId
            // compares against; an encoding failure stores NULL.
            _tmp = entity.certificate.getEncoded();
          } catch (final Exception ignored) {
            _tmp = null;
          }
        } else {
          _tmp = null;
        }
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindBlob(2, _tmp);
        }
        final String _tmp_1;
        if (entity.state == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.state.name();
        }
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp_1);
        }
      }
    };
    this.__updateAdapterOfCertificateData = new EntityDeletionOrUpdateAdapter<CertificateData>(__db) {
      @Override
      public final String createQuery() {
        // The id appears both in SET and in WHERE, so the statement takes 24 parameters and the id
        // is bound twice.
        return "UPDATE OR ABORT `CertificateData` SET `id` = ?,`name` = ?,`firstInstallTime` = ?,`lastSyncTime` = ?,`lastModifyTime` = ?,`renewalDaysBeforeExpiration` = ?,`usages` = ?,`state` = ?,`taskId` = ?,`taskState` = ?,`taskDetails` = ?,`syncDetails` = ?,`refreshTime` = ?,`flags` = ?,`request_subject` = ?,`request_signatureAlgorithm` = ?,`key_algorithm` = ?,`key_size` = ?,`provider_type` = ?,`provider_url` = ?,`provider_profile` = ?,`provider_fingerprint` = ?,`provider_fingerprintAlgorithm` = ? WHERE `id` = ?";
      }

      @Override
      public final void bind(final SupportSQLiteStatement statement,
          final CertificateData entity) {
        // Parameters 1 to 23 are bound in the same order and with the same conversions as the
        // insert adapter, so changing a column means changing both binders.
        statement.bindLong(1, entity.rowId);
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.name);
        }
        final Long _tmp;
        _tmp = GenericConverters.dateToEpochMillis(entity.firstInstallTime);
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = GenericConverters.dateToEpochMillis(entity.lastSyncTime);
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = GenericConverters.dateToEpochMillis(entity.lastModifyTime);
        if (_tmp_2 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_2);
        }
        if (entity.renewalDays == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.renewalDays.floatValue());
        }
        final String _tmp_3;
        _tmp_3 = GenericConverters.joinEncodedSet(entity.usages);
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_3);
        }
        final String _tmp_4;
        if (entity.state == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.state.name();
        }
        if (_tmp_4 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_4);
        }
        statement.bindLong(9, entity.updateStamp);
        final String _tmp_5;
        _tmp_5 = GenericConverters.jsonToString(entity.taskState);
        if (_tmp_5 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_5);
        }
        final String _tmp_6;
        _tmp_6 = GenericConverters.jsonToString(entity.taskDetails);
        if (_tmp_6 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_6);
        }
        final String _tmp_7;
        _tmp_7 = GenericConverters.jsonToString(entity.syncDetails);
        if (_tmp_7 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_7);
        }
        if (entity.refreshTime == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.refreshTime);
        }
        statement.bindLong(14, entity.flags);
        final CertificateData.RequestColumns _tmpRequest = entity.request;
        if (_tmpRequest != null) {
          if (_tmpRequest.subject == null) {
            statement.bindNull(15);
          } else {
            statement.bindString(15, _tmpRequest.subject);
          }
          if (_tmpRequest.signatureAlgorithm == null) {
            statement.bindNull(16);
          } else {
            statement.bindString(16, _tmpRequest.signatureAlgorithm);
          }
        } else {
          statement.bindNull(15);
          statement.bindNull(16);
        }
        final CertificateData.KeyColumns _tmpKey = entity.key;
        if (_tmpKey != null) {
          if (_tmpKey.algorithm == null) {
            statement.bindNull(17);
          } else {
            statement.bindString(17, _tmpKey.algorithm);
          }
          if (_tmpKey.size == null) {
            statement.bindNull(18);
          } else {
            statement.bindLong(18, _tmpKey.size.intValue());
          }
        } else {
          statement.bindNull(17);
          statement.bindNull(18);
        }
        final CertificateData.ProviderColumns _tmpProvider = entity.provider;
        if (_tmpProvider != null) {
          if (_tmpProvider.type == null) {
            statement.bindNull(19);
          } else {
            statement.bindString(19, _tmpProvider.type);
          }
          if (_tmpProvider.url == null) {
            statement.bindNull(20);
          } else {
            statement.bindString(20, _tmpProvider.url);
          }
          if (_tmpProvider.profile == null) {
            statement.bindNull(21);
          } else {
            statement.bindString(21, _tmpProvider.profile);
          }
          if (_tmpProvider.fingerprint == null) {
            statement.bindNull(22);
          } else {
            statement.bindString(22, _tmpProvider.fingerprint);
          }
          if (_tmpProvider.fingerprintAlgorithm == null) {
            statement.bindNull(23);
          } else {
            statement.bindString(23, _tmpProvider.fingerprintAlgorithm);
          }
        } else {
          statement.bindNull(19);
          statement.bindNull(20);
          statement.bindNull(21);
          statement.bindNull(22);
          statement.bindNull(23);
        }
        // The 24th parameter fills the WHERE clause, so the row is matched by the same id that is
        // written.
        statement.bindLong(24, entity.rowId);
      }
    };
    this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        // Removes the record row itself, unlike deleteCertificate, which only marks it as
        // deleting.
        final String _query = "DELETE FROM CertificateData WHERE name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetRefreshTime = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        // No WHERE clause, so this sets the refresh time of every record, including rows whose
        // refresh time was NULL.
        final String _query = "UPDATE CertificateData SET refreshTime = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateState = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        // The taskId condition makes the update a no-op once the stored update stamp has moved
        // past the one the caller holds.
        final String _query = "UPDATE CertificateData SET state = ?, taskState = ?, taskDetails = ?, refreshTime = ? WHERE id = ? AND taskId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSync = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        // The CASE sets bit 1 of flags only when the validity parameter is true and the stored
        // modify time is NULL or equals the given one; otherwise it clears that bit.
        final String _query = "UPDATE CertificateData SET lastSyncTime = ?, syncDetails = ?, flags = CASE WHEN ? AND ( lastModifyTime IS NULL OR lastModifyTime = ? ) THEN flags | 1 ELSE flags & ~1 END WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearFlag = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        final String _query = "UPDATE CertificateData SET flags = flags & ~1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDetachKeyStores = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        // Detaching keeps the key store rows but breaks their link to the record, leaving them for
        // getDetachedKeyStoreIds and deleteKeyStores.
        final String _query = "UPDATE CertificateKeyStore SET dataId = NULL WHERE dataId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFlagsByDataId = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        // Three placeholders give a mask, a value and the mask again: bits in the mask are
        // replaced by the value's bits, others are kept.
        final String _query = "UPDATE CertificateKeyStore SET flags = (flags & ~?) | (? & ?) WHERE dataId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFlagsById = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        final String _query = "UPDATE CertificateKeyStore SET flags = (flags & ~?) | (? & ?) WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAuthorityId = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        // Points one key store at an authority row; the first placeholder is the authority id, the
        // second the key store id.
        final String _query = "UPDATE CertificateKeyStore SET authorityId = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAuthorityState = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        final String _query = "UPDATE CertificateAuthority SET state = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Marks a record as deleting instead of removing it: clears its task, bumps its stamp so running
  // tasks lose their writes, schedules it through refreshTime and detaches its key stores. Returns
  // the record as JSON, or null when the name is missing, reserved without privilege, unknown,
  // already deleting, or the update changed no row.
  public static JSONObject deleteCertificate(final CertificateAccess_Impl impl,
      final JSONObject request, final boolean privileged) {
    final String name = CertificateAccess.asString(request.opt("name"));
    JSONObject result = null;
    // Reserved names can only be touched when the caller is privileged; a missing or non-string
    // name stops every handler here.
    if (name != null && (privileged || !CertificateData.isReservedName(name))) {
      final CertificateData data = impl.findCertificateByName(name);
      if (data != null) {
        final CertificateData.CertificateState current = data.state;
        final CertificateData.CertificateState deleting = CertificateData.CertificateState.DELETING;
        // A record that is already deleting is left alone and the call returns null, so repeated
        // deletes do not bump the stamp again.
        if (current != deleting) {
          data.state = deleting;
          // Bumping the stamp before the write means any task still holding the old stamp now
          // fails its updateTaskState check.
          data.updateStamp += 1L;
          data.taskState = null;
          data.taskDetails = null;
          // The refresh time comes from the elapsed-realtime clock, the same clock every handler
          // uses, so stored values only compare sensibly with one another.
          data.refreshTime = SystemClock.elapsedRealtime();
          // Exactly one changed row counts as success; a row removed since it was read yields 0
          // and a null result.
          if (1 == impl.updateData(data)) {
            // Key stores are detached only after the record update succeeded, in a separate
            // transaction.
            impl.detachKeyStores(data.rowId);
            result = data.toJson(impl);
          }
        }
      }
    }
    return result;
  }

  // Starts a fresh enrollment: clears sync time, sync details and all flags, stores the request
  // inputs in taskDetails, detaches existing key stores and returns the record as JSON. Refused
  // with null for missing or reserved names, unknown records, records being deleted, a failed
  // update or a JSON error.
  public static JSONObject enrollCertificate(final CertificateAccess_Impl impl,
      final JSONObject request, final boolean privileged) {
    final String name = CertificateAccess.asString(request.opt("name"));
    final String password = CertificateAccess.asString(request.opt("password"));
    Object retry = request.opt("retry");
    JSONObject result = null;
    // Only a Boolean or Number retry value is kept; anything else, a string included, is dropped
    // to null.
    if (!(retry instanceof Boolean) && !(retry instanceof Number)) {
      retry = null;
    }
    if (name != null && (privileged || !CertificateData.isReservedName(name))) {
      final CertificateData data = impl.findCertificateByName(name);
      // Enrollment is allowed from any state except deleting.
      if (data != null && data.state != CertificateData.CertificateState.DELETING) {
        try {
          data.lastSyncTime = null;
          data.state = CertificateData.CertificateState.ENROLLING;
          data.updateStamp += 1L;
          // putOpt skips null values, so an absent password or retry leaves no key; the data
          // snapshot is taken after state, stamp and sync time change but before sync details and
          // flags are cleared.
          data.taskDetails = new JSONObject().putOpt("data", data.toJson(null)).putOpt("password", password).putOpt("retry", retry);
          data.taskState = null;
          data.syncDetails = null;
          data.refreshTime = SystemClock.elapsedRealtime();
          // Zeroing flags also clears bit 1, which updateCertificateValidity sets.
          data.flags = 0;
          if (1 == impl.updateData(data)) {
            // Old key stores are detached so the new enrollment starts without any attached store.
            impl.detachKeyStores(data.rowId);
            result = data.toJson(impl);
          }
        } catch (final JSONException ignored) {
        }
      }
    }
    return result;
  }

  // Starts a renewal for records in an allowed state, storing the request inputs in taskDetails
  // and returning the record as JSON, or null when the record is refused or the write fails.
  public static JSONObject renewCertificate(final CertificateAccess_Impl impl,
      final JSONObject request, final boolean privileged) {
    final String name = CertificateAccess.asString(request.opt("name"));
    final String password = CertificateAccess.asString(request.opt("password"));
    Object retry = request.opt("retry");
    JSONObject result = null;
    if (!(retry instanceof Boolean) && !(retry instanceof Number)) {
      retry = null;
    }
    if (name != null && (privileged || !CertificateData.isReservedName(name))) {
      final CertificateData data = impl.findCertificateByName(name);
      if (data != null) {
        // The check works on enum ordinals, so reordering CertificateState constants changes which
        // states allow renewal and sync.
        final int ordinal = data.state.ordinal();
        // States 3 to 6 qualify directly, state 7 only with an installed key store.
        if (ordinal == 3 || ordinal == 4 || ordinal == 5 || ordinal == 6
            || ordinal == 7 && impl.getCertificateKeyStoreInfo(data.rowId) != null) {
          try {
            data.state = CertificateData.CertificateState.RENEWING;
            data.updateStamp += 1L;
            // Unlike enrollment, renewal keeps last sync time, sync details and flags and leaves
            // key stores attached.
            data.taskDetails = new JSONObject().putOpt("data", data.toJson(null)).putOpt("password", password).putOpt("retry", retry);
            data.taskState = null;
            data.refreshTime = SystemClock.elapsedRealtime();
            if (1 == impl.updateData(data)) {
              result = data.toJson(impl);
            }
          } catch (final JSONException ignored) {
          }
        }
      }
    }
    return result;
  }

  // Puts every matching record in an allowed state into the syncing state and returns the records
  // it could update; records that fail the state check or the write are left out.
  public static JSONArray syncCertificates(final CertificateAccess_Impl impl,
      final JSONObject request, final boolean privileged) {
    final JSONArray names = request.optJSONArray("names");
    final JSONArray usages = request.optJSONArray("usages");
    // With neither a names nor a usages array, every record is checked with the default predicate;
    // otherwise the name and usage predicate, which also receives the privilege flag, decides.
    final CertificateData.Predicate predicate = names == null && usages == null
        ? new DefaultPredicate(0) : new NameUsagePredicate(privileged, names, usages);
    final JSONArray result = new JSONArray();
    // Each record is written in its own transaction, so an earlier record's update stays even if a
    // later one fails.
    for (final CertificateData data : impl.getAllCertificates()) {
      if (data != null && predicate.matches(data)) {
        final int ordinal = data.state.ordinal();
        // States 3 to 6 qualify directly, state 7 only with an installed key store.
        if (ordinal == 3 || ordinal == 4 || ordinal == 5 || ordinal == 6
            || ordinal == 7 && impl.getCertificateKeyStoreInfo(data.rowId) != null) {
          try {
            data.state = CertificateData.CertificateState.SYNCING;
            data.updateStamp += 1L;
            // A sync task carries only the data snapshot, with no password or retry value.
            data.taskDetails = new JSONObject().putOpt("data", data.toJson(null));
            data.taskState = null;
            data.refreshTime = SystemClock.elapsedRealtime();
            if (1 == impl.updateData(data)) {
              // Only records whose update changed exactly one row are added to the result array.
              result.put(data.toJson(impl));
            }
          } catch (final JSONException ignored) {
          }
        }
      }
    }
    return result;
  }

  // Cancels a running task: only a record with a task state that is not being deleted is moved to
  // canceling, its task state cleared and its stamp bumped. Returns the record as JSON or null.
  public static JSONObject cancelCertificateTask(final CertificateAccess_Impl impl,
      final JSONObject request, final boolean privileged) {
    final String name = CertificateAccess.asString(request.opt("name"));
    JSONObject result = null;
    if (name != null && (privileged || !CertificateData.isReservedName(name))) {
      final CertificateData data = impl.findCertificateByName(name);
      // A null taskState means no task is recorded, so there is nothing to cancel and null is
      // returned.
      if (data != null && data.taskState != null && data.state != CertificateData.CertificateState.DELETING) {
        data.state = CertificateData.CertificateState.CANCELING;
        data.updateStamp += 1L;
        data.taskState = null;
        // The canceled marker is added to the existing taskDetails object, which updateData then
        // writes back; without details no marker is stored, and a put failure is ignored.
        final JSONObject details = data.taskDetails;
        if (details != null) {
          try {
            details.put("canceled", true);
          } catch (final JSONException ignored) {
          }
        }
        data.refreshTime = SystemClock.elapsedRealtime();
        if (1 == impl.updateData(data)) {
          result = data.toJson(impl);
        }
      }
    }
    return result;
  }

  // Returns the id of the authority row holding this certificate, inserting a new row with state
  // NONE when none matches yet.
  public static long getOrInsertAuthorityId(final CertificateAccess_Impl impl,
      final Certificate certificate) {
    // Matching is on the encoded certificate bytes, so two certificates with identical encodings
    // share one authority row.
    Long id = impl.findAuthorityId(certificate);
    if (id == null) {
      // An id of 0 makes the insert take a fresh id through the nullif rule.
      final CertificateAuthority[] authorities = {new CertificateAuthority(0L, certificate,
          CertificateAuthority.AuthorityState.NONE)};
      impl.__db.assertNotSuspendingTransaction();
      impl.__db.beginTransaction();
      try {
        // The returned id array is not used; the id is read back with a second lookup on the
        // certificate bytes.
        impl.__insertionAdapterOfCertificateAuthority.insertAndReturnIdsArray(authorities);
        impl.__db.setTransactionSuccessful();
      } finally {
        impl.__db.endTransaction();
      }
      id = impl.findAuthorityId(certificate);
    }
    return id;
  }

  // Creates a new record from the request and returns it as JSON, or null if the name is refused
  // or the insert produced no positive id.
  public static JSONObject createCertificate(final CertificateAccess_Impl impl,
      final JSONObject request, final boolean privileged) {
    final String name = CertificateAccess.asString(request.opt("name"));
    JSONObject result = null;
    if (name != null && (privileged || !CertificateData.isReservedName(name))) {
      // Starting with id 0 lets the database assign the id on insert.
      final CertificateData data = new CertificateData(0L, name, new Date());
      // All other fields come from the request before the refresh time is set, so the request
      // cannot override that time.
      data.updateFromJson(request, null);
      data.refreshTime = SystemClock.elapsedRealtime();
      final CertificateData[] records = {data};
      impl.__db.assertNotSuspendingTransaction();
      impl.__db.beginTransaction();
      final long[] ids;
      try {
        ids = impl.__insertionAdapterOfCertificateData.insertAndReturnIdsArray(records);
        impl.__db.setTransactionSuccessful();
      } finally {
        impl.__db.endTransaction();
      }
      // Only a positive row id counts as success.
      if (ids[0] > 0L) {
        result = data.toJson(null);
      }
    }
    return result;
  }

  // Applies request fields to an existing, non-deleting record and writes it back, returning the
  // record as JSON or null.
  public static JSONObject updateCertificate(final CertificateAccess_Impl impl,
      final JSONObject request, final boolean privileged) {
    final String name = CertificateAccess.asString(request.opt("name"));
    JSONObject result = null;
    if (name != null && (privileged || !CertificateData.isReservedName(name))) {
      final CertificateData data = impl.findCertificateByName(name);
      if (data != null && data.state != CertificateData.CertificateState.DELETING) {
        // The update stamp is not bumped here, so a task running on this record keeps its stamp
        // and its later updateTaskState writes still apply.
        data.updateFromJson(request, null);
        data.refreshTime = SystemClock.elapsedRealtime();
        // updateData rewrites every column from this object, so fields written to the row since
        // findCertificateByName read it are replaced.
        if (1 == impl.updateData(data)) {
          result = data.toJson(impl);
        }
      }
    }
    return result;
  }

  // Reads every record ordered by ascending id into an array sized from the cursor count.
  public final CertificateData[] getAllCertificates() {
    final String _sql = "SELECT * FROM CertificateData ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstInstallTime");
      final int _cursorIndexOfLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncTime");
      final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifyTime");
      final int _cursorIndexOfRenewalDays = CursorUtil.getColumnIndexOrThrow(_cursor, "renewalDaysBeforeExpiration");
      final int _cursorIndexOfUsages = CursorUtil.getColumnIndexOrThrow(_cursor, "usages");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      // The taskId column feeds updateStamp, the reverse of what the adapters write.
      final int _cursorIndexOfUpdateStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final int _cursorIndexOfTaskDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "taskDetails");
      final int _cursorIndexOfSyncDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDetails");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "request_subject");
      final int _cursorIndexOfSignatureAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "request_signatureAlgorithm");
      final int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "key_algorithm");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "key_size");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_url");
      final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_profile");
      final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprint");
      final int _cursorIndexOfFingerprintAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprintAlgorithm");
      // The array is sized before reading, so its length always equals the number of rows
      // returned.
      final CertificateData[] _result = new CertificateData[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final CertificateData _item;
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Date _tmpFirstInstallTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfFirstInstallTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfFirstInstallTime);
        }
        _tmpFirstInstallTime = GenericConverters.epochMillisToDate(_tmp);
        final CertificateData.RequestColumns _tmpRequest;
        // The request group is created only when at least one of its columns is non-NULL; two
        // NULLs give a null group.
        if (!(_cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfSignatureAlgorithm))) {
          _tmpRequest = new CertificateData.RequestColumns();
          if (_cursor.isNull(_cursorIndexOfSubject)) {
            _tmpRequest.subject = null;
          } else {
            _tmpRequest.subject = _cursor.getString(_cursorIndexOfSubject);
          }
          if (_cursor.isNull(_cursorIndexOfSignatureAlgorithm)) {
            _tmpRequest.signatureAlgorithm = null;
          } else {
            _tmpRequest.signatureAlgorithm = _cursor.getString(_cursorIndexOfSignatureAlgorithm);
          }
        } else {
          _tmpRequest = null;
        }
        final CertificateData.KeyColumns _tmpKey;
        if (!(_cursor.isNull(_cursorIndexOfAlgorithm) && _cursor.isNull(_cursorIndexOfSize))) {
          _tmpKey = new CertificateData.KeyColumns();
          if (_cursor.isNull(_cursorIndexOfAlgorithm)) {
            _tmpKey.algorithm = null;
          } else {
            _tmpKey.algorithm = _cursor.getString(_cursorIndexOfAlgorithm);
          }
          if (_cursor.isNull(_cursorIndexOfSize)) {
            _tmpKey.size = null;
          } else {
            _tmpKey.size = _cursor.getInt(_cursorIndexOfSize);
          }
        } else {
          _tmpKey = null;
        }
        final CertificateData.ProviderColumns _tmpProvider;
        if (!(_cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfUrl) && _cursor.isNull(_cursorIndexOfProfile) && _cursor.isNull(_cursorIndexOfFingerprint) && _cursor.isNull(_cursorIndexOfFingerprintAlgorithm))) {
          _tmpProvider = new CertificateData.ProviderColumns();
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpProvider.type = null;
          } else {
            _tmpProvider.type = _cursor.getString(_cursorIndexOfType);
          }
          if (_cursor.isNull(_cursorIndexOfUrl)) {
            _tmpProvider.url = null;
          } else {
            _tmpProvider.url = _cursor.getString(_cursorIndexOfUrl);
          }
          if (_cursor.isNull(_cursorIndexOfProfile)) {
            _tmpProvider.profile = null;
          } else {
            _tmpProvider.profile = _cursor.getString(_cursorIndexOfProfile);
          }
          if (_cursor.isNull(_cursorIndexOfFingerprint)) {
            _tmpProvider.fingerprint = null;
          } else {
            _tmpProvider.fingerprint = _cursor.getString(_cursorIndexOfFingerprint);
          }
          if (_cursor.isNull(_cursorIndexOfFingerprintAlgorithm)) {
            _tmpProvider.fingerprintAlgorithm = null;
          } else {
            _tmpProvider.fingerprintAlgorithm = _cursor.getString(_cursorIndexOfFingerprintAlgorithm);
          }
        } else {
          _tmpProvider = null;
        }
        // The constructor takes id, name and install time; all other fields are assigned after it.
        _item = new CertificateData(_tmpRowId,_tmpName,_tmpFirstInstallTime);
        final Date _tmpLastSyncTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLastSyncTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfLastSyncTime);
        }
        _tmpLastSyncTime = GenericConverters.epochMillisToDate(_tmp_1);
        _item.lastSyncTime = _tmpLastSyncTime;
        final Date _tmpLastModifyTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastModifyTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastModifyTime);
        }
        _tmpLastModifyTime = GenericConverters.epochMillisToDate(_tmp_2);
        _item.lastModifyTime = _tmpLastModifyTime;
        final Float _tmpRenewalDays;
        if (_cursor.isNull(_cursorIndexOfRenewalDays)) {
          _tmpRenewalDays = null;
        } else {
          _tmpRenewalDays = _cursor.getFloat(_cursorIndexOfRenewalDays);
        }
        _item.renewalDays = _tmpRenewalDays;
        final String _tmpUsages;
        if (_cursor.isNull(_cursorIndexOfUsages)) {
          _tmpUsages = null;
        } else {
          _tmpUsages = _cursor.getString(_cursorIndexOfUsages);
        }
        // Usages are split from their stored string into a list and copied into a HashSet, so
        // duplicates collapse and order is lost; a NULL column gives a null set.
        final List<String> _tmpUsagesResult = GenericConverters.splitDecodedList(_tmpUsages);
        final HashSet<String> _tmpUsages_1;
        if (_tmpUsagesResult == null) {
          _tmpUsages_1 = null;
        } else {
          _tmpUsages_1 = new HashSet<String>(_tmpUsagesResult);
        }
        _item.usages = _tmpUsages_1;
        CertificateData.CertificateState _tmpState;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfState);
        }
        if (_tmp_3 == null) {
          _tmpState = null;
        } else {
          // A stored name that is not a current enum constant becomes a null state instead of
          // throwing.
          try {_tmpState = CertificateData.CertificateState.valueOf(_tmp_3);} catch (IllegalArgumentException e) {_tmpState = null;}
        }
        _item.state = _tmpState;
        final long _tmpUpdateStamp;
        _tmpUpdateStamp = _cursor.getLong(_cursorIndexOfUpdateStamp);
        _item.updateStamp = _tmpUpdateStamp;
        final JSONObject _tmpTaskState;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTaskState)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfTaskState);
        }
        _tmpTaskState = GenericConverters.parseJson(_tmp_4);
        _item.taskState = _tmpTaskState;
        final JSONObject _tmpTaskDetails;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTaskDetails)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfTaskDetails);
        }
        _tmpTaskDetails = GenericConverters.parseJson(_tmp_5);
        _item.taskDetails = _tmpTaskDetails;
        final JSONObject _tmpSyncDetails;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSyncDetails)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSyncDetails);
        }
        _tmpSyncDetails = GenericConverters.parseJson(_tmp_6);
        _item.syncDetails = _tmpSyncDetails;
        final Long _tmpRefreshTime;
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _tmpRefreshTime = null;
        } else {
          _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _item.refreshTime = _tmpRefreshTime;
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        _item.flags = _tmpFlags;
        _item.request = _tmpRequest;
        _item.key = _tmpKey;
        _item.provider = _tmpProvider;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the id of the authority whose stored bytes equal this certificate's encoding, or null
  // when no row matches.
  public final Long findAuthorityId(final Certificate certificate) {
    final String _sql = "SELECT id FROM CertificateAuthority WHERE cert = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    byte[] _tmp = null;
    try {
      _tmp = certificate.getEncoded();
    } catch (final Exception ignored) {
    }
    // When encoding fails, NULL is bound, and cert = NULL is never true in SQL, so no row matches
    // and null is returned.
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindBlob(1, _tmp);
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final Long _result;
      // Only the first row is read; a NULL id also yields null.
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getLong(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks a record up by exact name and returns the first matching row, or null when none exists;
  // callers check the name for null before calling.
  public final CertificateData findCertificateByName(final String name) {
    final String _sql = "SELECT * FROM CertificateData WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, name);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstInstallTime");
      final int _cursorIndexOfLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncTime");
      final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifyTime");
      final int _cursorIndexOfRenewalDays = CursorUtil.getColumnIndexOrThrow(_cursor, "renewalDaysBeforeExpiration");
      final int _cursorIndexOfUsages = CursorUtil.getColumnIndexOrThrow(_cursor, "usages");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfUpdateStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final int _cursorIndexOfTaskDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "taskDetails");
      final int _cursorIndexOfSyncDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDetails");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "request_subject");
      final int _cursorIndexOfSignatureAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "request_signatureAlgorithm");
      final int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "key_algorithm");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "key_size");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_url");
      final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_profile");
      final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprint");
      final int _cursorIndexOfFingerprintAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprintAlgorithm");
      final CertificateData _result;
      // If several rows share the name, only the first row the cursor returns is used.
      if (_cursor.moveToFirst()) {
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Date _tmpFirstInstallTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfFirstInstallTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfFirstInstallTime);
        }
        _tmpFirstInstallTime = GenericConverters.epochMillisToDate(_tmp);
        final CertificateData.RequestColumns _tmpRequest;
        if (!(_cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfSignatureAlgorithm))) {
          _tmpRequest = new CertificateData.RequestColumns();
          if (_cursor.isNull(_cursorIndexOfSubject)) {
            _tmpRequest.subject = null;
          } else {
            _tmpRequest.subject = _cursor.getString(_cursorIndexOfSubject);
          }
          if (_cursor.isNull(_cursorIndexOfSignatureAlgorithm)) {
            _tmpRequest.signatureAlgorithm = null;
          } else {
            _tmpRequest.signatureAlgorithm = _cursor.getString(_cursorIndexOfSignatureAlgorithm);
          }
        } else {
          _tmpRequest = null;
        }
        final CertificateData.KeyColumns _tmpKey;
        if (!(_cursor.isNull(_cursorIndexOfAlgorithm) && _cursor.isNull(_cursorIndexOfSize))) {
          _tmpKey = new CertificateData.KeyColumns();
          if (_cursor.isNull(_cursorIndexOfAlgorithm)) {
            _tmpKey.algorithm = null;
          } else {
            _tmpKey.algorithm = _cursor.getString(_cursorIndexOfAlgorithm);
          }
          if (_cursor.isNull(_cursorIndexOfSize)) {
            _tmpKey.size = null;
          } else {
            _tmpKey.size = _cursor.getInt(_cursorIndexOfSize);
          }
        } else {
          _tmpKey = null;
        }
        final CertificateData.ProviderColumns _tmpProvider;
        if (!(_cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfUrl) && _cursor.isNull(_cursorIndexOfProfile) && _cursor.isNull(_cursorIndexOfFingerprint) && _cursor.isNull(_cursorIndexOfFingerprintAlgorithm))) {
          _tmpProvider = new CertificateData.ProviderColumns();
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpProvider.type = null;
          } else {
            _tmpProvider.type = _cursor.getString(_cursorIndexOfType);
          }
          if (_cursor.isNull(_cursorIndexOfUrl)) {
            _tmpProvider.url = null;
          } else {
            _tmpProvider.url = _cursor.getString(_cursorIndexOfUrl);
          }
          if (_cursor.isNull(_cursorIndexOfProfile)) {
            _tmpProvider.profile = null;
          } else {
            _tmpProvider.profile = _cursor.getString(_cursorIndexOfProfile);
          }
          if (_cursor.isNull(_cursorIndexOfFingerprint)) {
            _tmpProvider.fingerprint = null;
          } else {
            _tmpProvider.fingerprint = _cursor.getString(_cursorIndexOfFingerprint);
          }
          if (_cursor.isNull(_cursorIndexOfFingerprintAlgorithm)) {
            _tmpProvider.fingerprintAlgorithm = null;
          } else {
            _tmpProvider.fingerprintAlgorithm = _cursor.getString(_cursorIndexOfFingerprintAlgorithm);
          }
        } else {
          _tmpProvider = null;
        }
        _result = new CertificateData(_tmpRowId,_tmpName,_tmpFirstInstallTime);
        final Date _tmpLastSyncTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLastSyncTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfLastSyncTime);
        }
        _tmpLastSyncTime = GenericConverters.epochMillisToDate(_tmp_1);
        _result.lastSyncTime = _tmpLastSyncTime;
        final Date _tmpLastModifyTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastModifyTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastModifyTime);
        }
        _tmpLastModifyTime = GenericConverters.epochMillisToDate(_tmp_2);
        _result.lastModifyTime = _tmpLastModifyTime;
        final Float _tmpRenewalDays;
        if (_cursor.isNull(_cursorIndexOfRenewalDays)) {
          _tmpRenewalDays = null;
        } else {
          _tmpRenewalDays = _cursor.getFloat(_cursorIndexOfRenewalDays);
        }
        _result.renewalDays = _tmpRenewalDays;
        final String _tmpUsages;
        if (_cursor.isNull(_cursorIndexOfUsages)) {
          _tmpUsages = null;
        } else {
          _tmpUsages = _cursor.getString(_cursorIndexOfUsages);
        }
        final List<String> _tmpUsagesResult = GenericConverters.splitDecodedList(_tmpUsages);
        final HashSet<String> _tmpUsages_1;
        if (_tmpUsagesResult == null) {
          _tmpUsages_1 = null;
        } else {
          _tmpUsages_1 = new HashSet<String>(_tmpUsagesResult);
        }
        _result.usages = _tmpUsages_1;
        CertificateData.CertificateState _tmpState;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfState);
        }
        if (_tmp_3 == null) {
          _tmpState = null;
        } else {
          try {_tmpState = CertificateData.CertificateState.valueOf(_tmp_3);} catch (IllegalArgumentException e) {_tmpState = null;}
        }
        _result.state = _tmpState;
        final long _tmpUpdateStamp;
        // The stamp read from taskId is what the handlers bump and what updateTaskState compares
        // against.
        _tmpUpdateStamp = _cursor.getLong(_cursorIndexOfUpdateStamp);
        _result.updateStamp = _tmpUpdateStamp;
        final JSONObject _tmpTaskState;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTaskState)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfTaskState);
        }
        _tmpTaskState = GenericConverters.parseJson(_tmp_4);
        _result.taskState = _tmpTaskState;
        final JSONObject _tmpTaskDetails;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTaskDetails)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfTaskDetails);
        }
        _tmpTaskDetails = GenericConverters.parseJson(_tmp_5);
        _result.taskDetails = _tmpTaskDetails;
        final JSONObject _tmpSyncDetails;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSyncDetails)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSyncDetails);
        }
        _tmpSyncDetails = GenericConverters.parseJson(_tmp_6);
        _result.syncDetails = _tmpSyncDetails;
        final Long _tmpRefreshTime;
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _tmpRefreshTime = null;
        } else {
          _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _result.refreshTime = _tmpRefreshTime;
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        _result.flags = _tmpFlags;
        _result.request = _tmpRequest;
        _result.key = _tmpKey;
        _result.provider = _tmpProvider;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sets dataId to NULL on every key store of this record and returns how many were detached.
  public final int detachKeyStores(final long dataId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDetachKeyStores.acquire();
    _stmt.bindLong(1, dataId);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDetachKeyStores.release(_stmt);
    }
  }

  // Writes each given record by id in one transaction and returns the total number of rows
  // changed; the handlers pass one record and expect 1.
  public final int updateData(final CertificateData... records) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Each record is bound and executed in turn, and the per-record counts are summed.
      final int _result = this.__updateAdapterOfCertificateData.handleMultiple(records);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  // Deletes authority rows by id in one statement and returns the number removed.
  @Override
  public final int deleteAuthorities(final long... authorityIds) {
    this.__db.assertNotSuspendingTransaction();
    // The IN list gets one placeholder per id; for three ids it becomes IN ( ?,?,? ) and the ids
    // are bound in order starting at index 1.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM CertificateAuthority WHERE id IN ( ");
    final int _inputSize = authorityIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(" )");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on each call because its text depends on how many ids are passed.
    final SupportSQLiteStatement _stmt = this.__db.compileStatement(_sql);
    int _argIndex = 1;
    for (final long _item : authorityIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.__db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  // Removes record rows by name and returns the count; it does not detach or delete their key
  // stores.
  @Override
  public final int deleteByName(final String name) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByName.acquire();
    // A null name binds NULL, and name = NULL matches nothing, so the call removes no rows and
    // returns 0.
    if (name == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, name);
    }
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeleteByName.release(_stmt);
    }
  }

  // Deletes key store rows by id with the same placeholder scheme as deleteAuthorities and returns
  // the number removed.
  @Override
  public final int deleteKeyStores(final long... storeIds) {
    this.__db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM CertificateKeyStore WHERE id IN ( ");
    final int _inputSize = storeIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(" )");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = this.__db.compileStatement(_sql);
    int _argIndex = 1;
    for (final long _item : storeIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.__db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  // Inserts or replaces key stores in one transaction and returns their row ids in argument order.
  @Override
  public final long[] insertKeyStores(final CertificateKeyStore... records) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      final long[] _result = this.__insertionAdapterOfCertificateKeyStore.insertAndReturnIdsArray(records);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  // Links one key store to an authority; returns 1 when the store exists and 0 otherwise.
  @Override
  public final int updateKeyStoreAuthority(final long storeId, final long authorityId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateAuthorityId.acquire();
    _stmt.bindLong(1, authorityId);
    _stmt.bindLong(2, storeId);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateAuthorityId.release(_stmt);
    }
  }

  // Returns the record with the smallest non-NULL refresh time, as an array of length 0 or 1.
  @Override
  public final CertificateData[] getOutdatedCertificates() {
    // Rows whose refresh time is NULL are never returned, so clearing refreshTime takes a record
    // out of this selection.
    final String _sql = "SELECT * FROM CertificateData WHERE refreshTime IS NOT NULL ORDER BY refreshTime ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Only the entry with the oldest refresh time is fetched.
    _statement.bindLong(1, 1);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFirstInstallTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstInstallTime");
      final int _cursorIndexOfLastSyncTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncTime");
      final int _cursorIndexOfLastModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModifyTime");
      final int _cursorIndexOfRenewalDays = CursorUtil.getColumnIndexOrThrow(_cursor, "renewalDaysBeforeExpiration");
      final int _cursorIndexOfUsages = CursorUtil.getColumnIndexOrThrow(_cursor, "usages");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfUpdateStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "taskId");
      final int _cursorIndexOfTaskState = CursorUtil.getColumnIndexOrThrow(_cursor, "taskState");
      final int _cursorIndexOfTaskDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "taskDetails");
      final int _cursorIndexOfSyncDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "syncDetails");
      final int _cursorIndexOfRefreshTime = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshTime");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "request_subject");
      final int _cursorIndexOfSignatureAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "request_signatureAlgorithm");
      final int _cursorIndexOfAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "key_algorithm");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "key_size");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_url");
      final int _cursorIndexOfProfile = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_profile");
      final int _cursorIndexOfFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprint");
      final int _cursorIndexOfFingerprintAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "provider_fingerprintAlgorithm");
      final CertificateData[] _result = new CertificateData[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final CertificateData _item;
        final long _tmpRowId;
        _tmpRowId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Date _tmpFirstInstallTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfFirstInstallTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfFirstInstallTime);
        }
        _tmpFirstInstallTime = GenericConverters.epochMillisToDate(_tmp);
        final CertificateData.RequestColumns _tmpRequest;
        if (!(_cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfSignatureAlgorithm))) {
          _tmpRequest = new CertificateData.RequestColumns();
          if (_cursor.isNull(_cursorIndexOfSubject)) {
            _tmpRequest.subject = null;
          } else {
            _tmpRequest.subject = _cursor.getString(_cursorIndexOfSubject);
          }
          if (_cursor.isNull(_cursorIndexOfSignatureAlgorithm)) {
            _tmpRequest.signatureAlgorithm = null;
          } else {
            _tmpRequest.signatureAlgorithm = _cursor.getString(_cursorIndexOfSignatureAlgorithm);
          }
        } else {
          _tmpRequest = null;
        }
        final CertificateData.KeyColumns _tmpKey;
        if (!(_cursor.isNull(_cursorIndexOfAlgorithm) && _cursor.isNull(_cursorIndexOfSize))) {
          _tmpKey = new CertificateData.KeyColumns();
          if (_cursor.isNull(_cursorIndexOfAlgorithm)) {
            _tmpKey.algorithm = null;
          } else {
            _tmpKey.algorithm = _cursor.getString(_cursorIndexOfAlgorithm);
          }
          if (_cursor.isNull(_cursorIndexOfSize)) {
            _tmpKey.size = null;
          } else {
            _tmpKey.size = _cursor.getInt(_cursorIndexOfSize);
          }
        } else {
          _tmpKey = null;
        }
        final CertificateData.ProviderColumns _tmpProvider;
        if (!(_cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfUrl) && _cursor.isNull(_cursorIndexOfProfile) && _cursor.isNull(_cursorIndexOfFingerprint) && _cursor.isNull(_cursorIndexOfFingerprintAlgorithm))) {
          _tmpProvider = new CertificateData.ProviderColumns();
          if (_cursor.isNull(_cursorIndexOfType)) {
            _tmpProvider.type = null;
          } else {
            _tmpProvider.type = _cursor.getString(_cursorIndexOfType);
          }
          if (_cursor.isNull(_cursorIndexOfUrl)) {
            _tmpProvider.url = null;
          } else {
            _tmpProvider.url = _cursor.getString(_cursorIndexOfUrl);
          }
          if (_cursor.isNull(_cursorIndexOfProfile)) {
            _tmpProvider.profile = null;
          } else {
            _tmpProvider.profile = _cursor.getString(_cursorIndexOfProfile);
          }
          if (_cursor.isNull(_cursorIndexOfFingerprint)) {
            _tmpProvider.fingerprint = null;
          } else {
            _tmpProvider.fingerprint = _cursor.getString(_cursorIndexOfFingerprint);
          }
          if (_cursor.isNull(_cursorIndexOfFingerprintAlgorithm)) {
            _tmpProvider.fingerprintAlgorithm = null;
          } else {
            _tmpProvider.fingerprintAlgorithm = _cursor.getString(_cursorIndexOfFingerprintAlgorithm);
          }
        } else {
          _tmpProvider = null;
        }
        _item = new CertificateData(_tmpRowId,_tmpName,_tmpFirstInstallTime);
        final Date _tmpLastSyncTime;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLastSyncTime)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfLastSyncTime);
        }
        _tmpLastSyncTime = GenericConverters.epochMillisToDate(_tmp_1);
        _item.lastSyncTime = _tmpLastSyncTime;
        final Date _tmpLastModifyTime;
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastModifyTime)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastModifyTime);
        }
        _tmpLastModifyTime = GenericConverters.epochMillisToDate(_tmp_2);
        _item.lastModifyTime = _tmpLastModifyTime;
        final Float _tmpRenewalDays;
        if (_cursor.isNull(_cursorIndexOfRenewalDays)) {
          _tmpRenewalDays = null;
        } else {
          _tmpRenewalDays = _cursor.getFloat(_cursorIndexOfRenewalDays);
        }
        _item.renewalDays = _tmpRenewalDays;
        final String _tmpUsages;
        if (_cursor.isNull(_cursorIndexOfUsages)) {
          _tmpUsages = null;
        } else {
          _tmpUsages = _cursor.getString(_cursorIndexOfUsages);
        }
        final List<String> _tmpUsagesResult = GenericConverters.splitDecodedList(_tmpUsages);
        final HashSet<String> _tmpUsages_1;
        if (_tmpUsagesResult == null) {
          _tmpUsages_1 = null;
        } else {
          _tmpUsages_1 = new HashSet<String>(_tmpUsagesResult);
        }
        _item.usages = _tmpUsages_1;
        CertificateData.CertificateState _tmpState;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfState);
        }
        if (_tmp_3 == null) {
          _tmpState = null;
        } else {
          try {_tmpState = CertificateData.CertificateState.valueOf(_tmp_3);} catch (IllegalArgumentException e) {_tmpState = null;}
        }
        _item.state = _tmpState;
        final long _tmpUpdateStamp;
        _tmpUpdateStamp = _cursor.getLong(_cursorIndexOfUpdateStamp);
        _item.updateStamp = _tmpUpdateStamp;
        final JSONObject _tmpTaskState;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfTaskState)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfTaskState);
        }
        _tmpTaskState = GenericConverters.parseJson(_tmp_4);
        _item.taskState = _tmpTaskState;
        final JSONObject _tmpTaskDetails;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTaskDetails)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfTaskDetails);
        }
        _tmpTaskDetails = GenericConverters.parseJson(_tmp_5);
        _item.taskDetails = _tmpTaskDetails;
        final JSONObject _tmpSyncDetails;
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfSyncDetails)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfSyncDetails);
        }
        _tmpSyncDetails = GenericConverters.parseJson(_tmp_6);
        _item.syncDetails = _tmpSyncDetails;
        final Long _tmpRefreshTime;
        if (_cursor.isNull(_cursorIndexOfRefreshTime)) {
          _tmpRefreshTime = null;
        } else {
          _tmpRefreshTime = _cursor.getLong(_cursorIndexOfRefreshTime);
        }
        _item.refreshTime = _tmpRefreshTime;
        final int _tmpFlags;
        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
        _item.flags = _tmpFlags;
        _item.request = _tmpRequest;
        _item.key = _tmpKey;
        _item.provider = _tmpProvider;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the ids of key stores whose dataId is NULL, such as those detached by detachKeyStores.
  @Override
  public final long[] getDetachedKeyStoreIds() {
    final String _sql = "SELECT id FROM CertificateKeyStore WHERE dataId is NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the certificate info of every key store attached to a record, newest id first.
  @Override
  public final CertificateKeyStore.Info[] getKeyStoreInfos(final long dataId) {
    final String _sql = "SELECT subject, issuer, notBefore, notAfter, serialNumber FROM CertificateKeyStore WHERE dataId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, dataId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final CertificateKeyStore.Info[] _result = new CertificateKeyStore.Info[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final CertificateKeyStore.Info _item;
        final String _tmpSubject;
        if (_cursor.isNull(0)) {
          _tmpSubject = null;
        } else {
          _tmpSubject = _cursor.getString(0);
        }
        final String _tmpIssuer;
        if (_cursor.isNull(1)) {
          _tmpIssuer = null;
        } else {
          _tmpIssuer = _cursor.getString(1);
        }
        final Date _tmpNotBefore;
        final Long _tmp;
        if (_cursor.isNull(2)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(2);
        }
        _tmpNotBefore = GenericConverters.epochMillisToDate(_tmp);
        final Date _tmpNotAfter;
        final Long _tmp_1;
        if (_cursor.isNull(3)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(3);
        }
        _tmpNotAfter = GenericConverters.epochMillisToDate(_tmp_1);
        BigInteger _tmpSerialNumber;
        final byte[] _tmp_2;
        if (_cursor.isNull(4)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getBlob(4);
        }
        if (_tmp_2 == null) {
          _tmpSerialNumber = null;
        } else {
          try {
            // The serial bytes are read as two's complement, mirroring toByteArray on write; bytes
            // that fail to parse give a null serial.
            _tmpSerialNumber = new BigInteger(_tmp_2);
          } catch (final Exception ignored) {
            _tmpSerialNumber = null;
          }
        }
        _item = new CertificateKeyStore.Info(_tmpSubject,_tmpIssuer,_tmpNotBefore,_tmpNotAfter,_tmpSerialNumber);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Loads one authority by id, or null when no row has that id.
  @Override
  public final CertificateAuthority getAuthority(final long authorityId) {
    final String _sql = "SELECT * FROM CertificateAuthority WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, authorityId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "cert");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final CertificateAuthority _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        Certificate _tmpCertificate;
        final byte[] _tmp;
        if (_cursor.isNull(_cursorIndexOfCertificate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(_cursorIndexOfCertificate);
        }
        if (_tmp == null) {
          _tmpCertificate = null;
        } else {
          try {
            // The stored bytes are parsed as an X.509 certificate; a parse failure still returns
            // the row, with a null certificate.
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            _tmpCertificate = cf.generateCertificate(new ByteArrayInputStream(_tmp));
          } catch (final Exception ignored) {
            _tmpCertificate = null;
          }
        }
        CertificateAuthority.AuthorityState _tmpState;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfState);
        }
        if (_tmp_1 == null) {
          _tmpState = null;
        } else {
          try {_tmpState = CertificateAuthority.AuthorityState.valueOf(_tmp_1);} catch (IllegalArgumentException e) {_tmpState = null;}
        }
        _result = new CertificateAuthority(_tmpId,_tmpCertificate,_tmpState);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns only the authority state; null covers a missing row, a NULL state and an unknown state
  // name alike.
  @Override
  public final CertificateAuthority.AuthorityState getAuthorityState(final long authorityId) {
    final String _sql = "SELECT state FROM CertificateAuthority WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, authorityId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      CertificateAuthority.AuthorityState _result;
      if (_cursor.moveToFirst()) {
        final String _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(0);
        }
        if (_tmp == null) {
          _result = null;
        } else {
          try {_result = CertificateAuthority.AuthorityState.valueOf(_tmp);} catch (IllegalArgumentException e) {_result = null;}
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists each distinct authority id referenced by a record's key stores, skipping stores without
  // an authority.
  @Override
  public final long[] getAuthorityIdsByDataId(final long dataId) {
    final String _sql = "SELECT DISTINCT authorityId FROM CertificateKeyStore WHERE dataId = ? AND authorityId IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, dataId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists the distinct non-NULL authority ids referenced by the given key stores; ids that match
  // no store contribute nothing.
  @Override
  public final long[] getAuthorityIdsByKeyStoreIds(final long... storeIds) {
    final StringBuilder _stringBuilder = new StringBuilder("SELECT DISTINCT authorityId FROM CertificateKeyStore WHERE id IN ( ");
    final int _inputSize = storeIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(" ) AND authorityId IS NOT NULL");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (final long _item : storeIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final long _item_1;
        _item_1 = _cursor.getLong(0);
        _result[_index] = _item_1;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the distinct values of the two lowest flag bits across attached key stores of one
  // authority, so the result holds at most four values from 0 to 3; for example stored flags 6 and
  // 7 give 2 and 3.
  @Override
  public final long[] getKeyStoreFlags(final long authorityId) {
    final String _sql = "SELECT DISTINCT (flags & ?) FROM CertificateKeyStore WHERE authorityId = ? AND dataId IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, 3L);
    _statement.bindLong(2, authorityId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while (_cursor.moveToNext()) {
        final long _item;
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Loads the newest key store attached to a record, including its deserialized key store, or null
  // when the record has none.
  @Override
  public final CertificateKeyStore getCertificateKeyStore(final long dataId) {
    // The inner join supplies the record name as dataName and drops key stores whose dataId has no
    // matching record.
    final String _sql = "SELECT KeyStore.*, Data.name as dataName FROM CertificateKeyStore AS KeyStore INNER JOIN CertificateData As Data ON KeyStore.dataId = Data.id WHERE KeyStore.dataId = ? ORDER BY KeyStore.id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, dataId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "dataId");
      final int _cursorIndexOfDataName = CursorUtil.getColumnIndexOrThrow(_cursor, "dataName");
      final int _cursorIndexOfAuthorityId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorityId");
      final int _cursorIndexOfKeystore = CursorUtil.getColumnIndexOrThrow(_cursor, "keystore");
      final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
      final int _cursorIndexOfSubject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "notBefore");
      final int _cursorIndexOfNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "notAfter");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNumber");
      final CertificateKeyStore _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpDataId;
        if (_cursor.isNull(_cursorIndexOfDataId)) {
          _tmpDataId = null;
        } else {
          _tmpDataId = _cursor.getLong(_cursorIndexOfDataId);
        }
        final Long _tmpAuthorityId;
        if (_cursor.isNull(_cursorIndexOfAuthorityId)) {
          _tmpAuthorityId = null;
        } else {
          _tmpAuthorityId = _cursor.getLong(_cursorIndexOfAuthorityId);
        }
        KeyStore _tmpKeystore;
        final byte[] _tmpKeystore_1;
        if (_cursor.isNull(_cursorIndexOfKeystore)) {
          _tmpKeystore_1 = null;
        } else {
          _tmpKeystore_1 = _cursor.getBlob(_cursorIndexOfKeystore);
        }
        if (_tmpKeystore_1 == null) {
          _tmpKeystore = null;
        } else {
          try {
            // The blob is loaded as a PKCS12 store from the BC provider with the same password
            // literal used when storing; any failure yields a null key store while the rest of the
            // row is still returned.
            final KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
            ks.load(new ByteArrayInputStream(_tmpKeystore_1), "KEYSTORE_PASSWORD".toCharArray());
            _tmpKeystore = ks;
          } catch (final Exception ignored) {
            _tmpKeystore = null;
          }
        }
        final long _tmpFlags;
        _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
        final CertificateKeyStore.Info _tmpInfo;
        // Info is built only when at least one of its five columns is non-NULL; all NULL gives a
        // null info.
        if (!(_cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfNotBefore) && _cursor.isNull(_cursorIndexOfNotAfter) && _cursor.isNull(_cursorIndexOfSerialNumber))) {
          final String _tmpSubject;
          if (_cursor.isNull(_cursorIndexOfSubject)) {
            _tmpSubject = null;
          } else {
            _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
          }
          final String _tmpIssuer;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmpIssuer = null;
          } else {
            _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
          }
          final Date _tmpNotBefore;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfNotBefore)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfNotBefore);
          }
          _tmpNotBefore = GenericConverters.epochMillisToDate(_tmp);
          final Date _tmpNotAfter;
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfNotAfter)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfNotAfter);
          }
          _tmpNotAfter = GenericConverters.epochMillisToDate(_tmp_1);
          BigInteger _tmpSerialNumber;
          final byte[] _tmp_2;
          if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getBlob(_cursorIndexOfSerialNumber);
          }
          if (_tmp_2 == null) {
            _tmpSerialNumber = null;
          } else {
            try {
              _tmpSerialNumber = new BigInteger(_tmp_2);
            } catch (final Exception ignored) {
              _tmpSerialNumber = null;
            }
          }
          _tmpInfo = new CertificateKeyStore.Info(_tmpSubject,_tmpIssuer,_tmpNotBefore,_tmpNotAfter,_tmpSerialNumber);
        } else {
          _tmpInfo = null;
        }
        // dataName is passed as null to the constructor and set afterwards from the joined column.
        _result = new CertificateKeyStore(_tmpId,_tmpDataId,null,_tmpAuthorityId,_tmpKeystore,_tmpFlags);
        final String _tmpDataName;
        if (_cursor.isNull(_cursorIndexOfDataName)) {
          _tmpDataName = null;
        } else {
          _tmpDataName = _cursor.getString(_cursorIndexOfDataName);
        }
        _result.dataName = _tmpDataName;
        _result.info = _tmpInfo;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the info of the newest key store attached to a record, or null when the record has no
  // key store.
  @Override
  public final CertificateKeyStore.Info getCertificateKeyStoreInfo(final long dataId) {
    final String _sql = "SELECT subject, issuer, notBefore, notAfter, serialNumber FROM CertificateKeyStore WHERE dataId = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, dataId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = this.__db.query(_statement, null);
    try {
      final CertificateKeyStore.Info _result;
      // Any existing row gives a non-null Info, even when all five columns are NULL;
      // renewCertificate and syncCertificates rely on this result only to test that a key store
      // exists.
      if (_cursor.moveToFirst()) {
        final String _tmpSubject;
        if (_cursor.isNull(0)) {
          _tmpSubject = null;
        } else {
          _tmpSubject = _cursor.getString(0);
        }
        final String _tmpIssuer;
        if (_cursor.isNull(1)) {
          _tmpIssuer = null;
        } else {
          _tmpIssuer = _cursor.getString(1);
        }
        final Date _tmpNotBefore;
        final Long _tmp;
        if (_cursor.isNull(2)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(2);
        }
        _tmpNotBefore = GenericConverters.epochMillisToDate(_tmp);
        final Date _tmpNotAfter;
        final Long _tmp_1;
        if (_cursor.isNull(3)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(3);
        }
        _tmpNotAfter = GenericConverters.epochMillisToDate(_tmp_1);
        BigInteger _tmpSerialNumber;
        final byte[] _tmp_2;
        if (_cursor.isNull(4)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getBlob(4);
        }
        if (_tmp_2 == null) {
          _tmpSerialNumber = null;
        } else {
          try {
            _tmpSerialNumber = new BigInteger(_tmp_2);
          } catch (final Exception ignored) {
            _tmpSerialNumber = null;
          }
        }
        _result = new CertificateKeyStore.Info(_tmpSubject,_tmpIssuer,_tmpNotBefore,_tmpNotAfter,_tmpSerialNumber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sets the same refresh time on every record and returns how many rows changed, which makes
  // every record a candidate for getOutdatedCertificates.
  @Override
  public final int updateRefreshTimes(final long refreshTime) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetRefreshTime.acquire();
    _stmt.bindLong(1, refreshTime);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfSetRefreshTime.release(_stmt);
    }
  }

  // Stores an authority state by constant name, or NULL when state is null, and returns 1 when the
  // authority exists.
  @Override
  public final int updateAuthorityState(final long authorityId,
      final CertificateAuthority.AuthorityState state) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateAuthorityState.acquire();
    final String _tmp;
    if (state == null) {
      _tmp = null;
    } else {
      _tmp = state.name();
    }
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, _tmp);
    }
    _stmt.bindLong(2, authorityId);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateAuthorityState.release(_stmt);
    }
  }

  // Clears the two lowest flag bits on every key store of a record and keeps the rest.
  @Override
  public final int resetKeyStoreFlags(final long dataId) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateFlagsByDataId.acquire();
    // Binding mask 3 and value 0 gives (flags & ~3) | 0; for example stored flags 7 become 4.
    _stmt.bindLong(1, 3L);
    _stmt.bindLong(2, 0L);
    _stmt.bindLong(3, 3L);
    _stmt.bindLong(4, dataId);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateFlagsByDataId.release(_stmt);
    }
  }

  // Replaces the two lowest flag bits of one key store with those of the given flags; higher bits
  // of the argument are ignored.
  @Override
  public final int updateKeyStoreFlags(final long storeId, final long flags) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateFlagsById.acquire();
    // With mask 3: stored 5 and argument 2 give (5 & ~3) | (2 & 3) = 4 | 2 = 6; an argument of 6
    // has the same effect, since 6 & 3 is 2.
    _stmt.bindLong(1, 3L);
    _stmt.bindLong(2, flags);
    _stmt.bindLong(3, 3L);
    _stmt.bindLong(4, storeId);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateFlagsById.release(_stmt);
    }
  }

  // Clears the lowest flag bit of one record, by its id, and returns how many rows changed.
  @Override
  public final int clearFlag(final long id) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearFlag.acquire();
    _stmt.bindLong(1, id);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfClearFlag.release(_stmt);
    }
  }

  // Records a sync result: always writes the sync time and details, and sets or clears flag bit 1
  // through the CASE in the shared statement, returning the count of changed rows.
  @Override
  public final int updateCertificateValidity(final long rowId, final Date lastModifyTime,
      final Date lastSyncTime, final JSONObject syncDetails, final boolean validity) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateSync.acquire();
    final Long _tmp;
    _tmp = GenericConverters.dateToEpochMillis(lastSyncTime);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    final String _tmp_1;
    _tmp_1 = syncDetails.toString();
    if (_tmp_1 == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, _tmp_1);
    }
    // The boolean is bound as 1 or 0 so SQLite can evaluate it directly as the CASE condition.
    _stmt.bindLong(3, validity ? 1L : 0L);
    final Long _tmp_2;
    // With validity true, stored modify time 1000 and argument 1000, flags 4 become 5; with
    // argument 2000 flags 5 become 4. A null argument binds NULL, so only a stored NULL modify
    // time passes.
    _tmp_2 = GenericConverters.dateToEpochMillis(lastModifyTime);
    if (_tmp_2 == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindLong(4, _tmp_2);
    }
    _stmt.bindLong(5, rowId);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateSync.release(_stmt);
    }
  }

  // Lets a running task write its state, details, task state and refresh time, but only while the
  // stored stamp still equals the one it was given. A handler that bumped the stamp in the
  // meantime makes this return 0, and the stamp itself is never changed here.
  @Override
  public final int updateTaskState(final long rowId, final long updateStamp,
      final JSONObject taskState, final JSONObject taskDetails,
      final CertificateData.CertificateState state, final Long refreshTime) {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateState.acquire();
    final String _tmp;
    if (state == null) {
      _tmp = null;
    } else {
      _tmp = state.name();
    }
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, _tmp);
    }
    final String _tmp_1;
    _tmp_1 = GenericConverters.jsonToString(taskState);
    if (_tmp_1 == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, _tmp_1);
    }
    final String _tmp_2;
    _tmp_2 = GenericConverters.jsonToString(taskDetails);
    if (_tmp_2 == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, _tmp_2);
    }
    if (refreshTime == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindLong(4, refreshTime);
    }
    // The row id and stamp fill the WHERE clause; a mismatch on either changes no row.
    _stmt.bindLong(5, rowId);
    _stmt.bindLong(6, updateStamp);
    try {
      this.__db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        this.__db.setTransactionSuccessful();
        return _result;
      } finally {
        this.__db.endTransaction();
      }
    } finally {
      this.__preparedStmtOfUpdateState.release(_stmt);
    }
  }
}
