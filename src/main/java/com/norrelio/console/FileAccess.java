/*
 * Data-access base for FileData rows on Room whose implemented methods cast this to
 * FileAccess_Impl to reach its database, so that must be the concrete subclass. deleteByIds
 * removes rows in batches of up to 100 and reports the ids of each batch that deleted rows to
 * deleteCallback under lock. buildFilterQuery turns a small filter language into a parameterized
 * WHERE clause, adding key-ordered paging and an optional LIMIT, and queryFiles runs either that
 * query or a fixed key-paged select and returns the rows as an array.
 */
package com.norrelio.console;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.time.OffsetDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FileAccess {

	public abstract long[] insertFiles(FileData ... files);

	/**
	 * Each batch is compiled, bound and executed in its own transaction, so a failure part way
	 * leaves earlier batches deleted. Example: 250 ids run as batches 0-99, 100-199 and 200-249;
	 * with 100 or fewer the ids array is reused without a copy. An empty array runs no statement
	 * and returns 0.
	 */
	public final int deleteByIds(String ... ids) {
		int deleted = 0;
		int end;
		for (int start = 0; start < ids.length; start = end) {
			// Delete in batches of at most 100 ids per statement.
			end = Math.min(start + 100, ids.length);
			String[] batch;
			if (start == 0 && end == ids.length) {
				batch = ids;
			} else {
				batch = Arrays.copyOfRange(ids, start, end);
			}
			RoomDatabase database = ((FileAccess_Impl) this).database;
			database.assertNotSuspendingTransaction();
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM FileData WHERE id IN ( ");
			int index = 1;
			// One placeholder per id, so three ids give ?,?,? and the statement text varies with
			// batch size.
			StringUtil.appendPlaceholders(sql, batch == null ? 1 : batch.length);
			SupportSQLiteStatement statement = database.compileStatement(sql.append(" )").toString());
			if (batch == null) {
				statement.bindNull(1);
			} else {
				for (String id : batch) {
					// A null id binds SQL NULL, which IN never matches, so it deletes nothing.
					if (id == null) {
						statement.bindNull(index);
					} else {
						statement.bindString(index, id);
					}
					index++;
				}
			}
			database.beginTransaction();
			int count;
			try {
				count = statement.executeUpdateDelete();
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			// When a batch removed any row, the callback receives every id of that batch, and the
			// running total is updated under the same lock that guards deleteCallback.
			if (count > 0) {
				synchronized (lock) {
					if (deleteCallback != null) {
						for (String id : batch) {
							deleteCallback.accept(id);
						}
					}
					deleted += count;
				}
			}
		}
		return deleted;
	}

	public abstract int updateDownloadPath(String [] ids, String downloadPath);


	public abstract FileData findFile(String id);

	public abstract int updateFileById(long id, String etag);

	public abstract int deleteTransferred();

	public abstract int resetTransferring();


	/**
	 * Matches one token at the current position after leading whitespace. Groups: 1 '(', 2 ')', 3
	 * NOT, 4 AND or OR, 5 property name, 6 operator, 7 true or false, 8 integer without leading
	 * zeros, 9 body of a single-quoted string where a backslash escapes the next character, 10 an
	 * empty match allowed only at end of input. The (?!\w) lookaheads stop a keyword or name from
	 * matching the start of a longer word.
	 */
	public static final Pattern filterPattern =
			Pattern.compile(
					"^" +
							"\\s*" +
							"(?:" +
							"(\\()" +
							"|(\\))" +
							"|((?i:not)(?!\\w))" +
							"|((?i:and|or)(?!\\w))" +
							"|(?:((?:etag|mimeType|charset|createdDate|modifiedDate|downloadPath|fileSize|transferredSize|completed|template)(?!\\w))" +
							"\\s*" +
							"(=|!=|<=|>=|<|>|(?i:in)(?!\\w))" +
							"\\s*" +
							"(?i:(true|false)|(0|[-]?[1-9][0-9]*)|'((?:[^\\\\']+|\\\\.)*)')" +
							"(?!\\w))" +
							"|()" +
							"$" +
							")"
			);

	static {
		Pattern.compile("^\\s*downloadPath\\s+in\\s+'((?:[^']+|\\\\')*)'\\s*$");
	}

	/**
	 * Appends to statement a WHERE clause driven by a state machine: 0 start, 1 after '(', 2 after
	 * a comparison or ')', 3 after NOT, 4 after AND or OR, 10 done; subquery counts unclosed
	 * parentheses. A misplaced token, unbalanced parenthesis, wrong value type or operator throws
	 * IllegalArgumentException. Example: fileSize > 10 and not completed = true gives WHERE (
	 * ifnull(fileSize,0) > ? AND NOT ( transferredSize >= fileSize ) = ? ) ORDER BY key ASC with
	 * arguments 10 and true.
	 */
	public static SimpleSQLiteQuery buildFilterQuery(final String statement, final String filter, final Long after, final Integer limit) {
		final StringBuilder sql = new StringBuilder(statement);
		final ArrayList<Object> filterArgs = new ArrayList<Object>();

		boolean isFilters = false;
		{
			if (filter != null) {
				Matcher m = filterPattern.matcher(filter);
				int state = 0; // start of filter
				int subquery = 0;
				int pos = 0;
				int length = filter.length();

				while (state != 10) {
					// The region plus the leading ^ pins each match to pos, so a failed find means
					// the text there is no valid token.
					if (!m.region(pos, length).find()) throw new IllegalArgumentException();

					// Find the first non-empty group. This will determine the content type.
					int groupId = 1;
					while (groupId < m.groupCount()) if (m.group(groupId) != null) break;
					else ++groupId;

					// Open a parenthesised group around the filter unless it is empty.
					if (state == 0 && groupId != 10) {
						// The whole filter gets one outer pair of parentheses, closed at end of
						// input, so its ORs cannot mix with the after condition appended later.
						if (isFilters) sql.append(" AND (");
						else {
							isFilters = true;
							sql.append(" WHERE (");
						}
					}

					// groupId is the first set group among 1 to 9, or 10 when none is set, which
					// only the empty end-of-input alternative produces.
					switch (groupId) {
						case 1: // is a '('.
							// Accept if state is:
							//   0: (start of filter)
							//   1: (we just found a opening parenthesis)
							//   3: (we just met NOT)
							//   4: (we just met AND or OR)
							if (state == 0 || state == 1 || state == 3 || state == 4) {
								sql.append(" (");
								state = 1; // previous-opening-paren
								++subquery;
							} else throw new IllegalArgumentException();
							break;
						case 2: { // is a ')'.
							// Accept if state is:
							//   2: a property or a closing parenthesis was just found
							if (state == 2 || state == 7 || state == 8 || state == 9) {
								// A ')' without a matching '(' is rejected.
								if (subquery > 0) {
									sql.append(" )");
									--subquery;
								} else throw new IllegalArgumentException();
							} else throw new IllegalArgumentException();
							state = 2;  // previous-close-paren
							break;
						}
						case 3: { // is NOT
							// Accept if state is:
							//   0: (start of filter)
							//   1: (we just found a opening parenthesis)
							//   3: (we just met NOT)
							//   4: (we just met AND or OR)
							if (state == 0 || state == 1 || state == 3 || state == 4) {
								state = 3; // previous-NOT
								sql.append(" NOT");
							} else throw new IllegalArgumentException();
							break;
						}
						case 4: { // is an AND/OR keyword
							// Accept if state is:
							//   2: a property or a closing parenthesis was just found
							if (state == 2 || state == 7 || state == 8 || state == 9) {
								state = 4; // previous-AND or previous-OR
								sql.append(" " + m.group(4).toUpperCase());
							} else throw new IllegalArgumentException();
							break;
						}
						case 5: { // is a property
							// Accept if state is:
							//   0: (start of filter)
							//   1: (we just found a opening parenthesis)
							//   3: (we just met NOT)
							//   4: (we just met AND or OR)
							if (state == 0 || state == 1 || state == 3 || state == 4) {
								final String property = m.group(5); // field

								final String operator = m.group(6);

								// Exactly one of groups 7, 8 or 9 is set when a property matched;
								// typeId records which, and each property accepts only one value
								// type.
								int typeId = 7;
								String value = null;
								while (typeId <= 9) {
									value = m.group(typeId);
									if (value != null) break;
									++typeId;
								}
								final Object obj;
								switch (typeId) {
									case 7: {
										obj = Boolean.valueOf(value);
										break;
									}
									case 8: {
										// An integer outside long range makes Long.valueOf throw
										// NumberFormatException, which is itself an
										// IllegalArgumentException.
										obj = Long.valueOf(value);
										break;
									}
									case 9: {
										// Drops each escaping backslash, so the quoted text it\'s
										// becomes it's.
										obj = value.replaceAll("\\\\(.)", "$1");
										break;
									}
									default:
										throw new IllegalArgumentException();
								}

								switch (property) {
									case "etag":
										if (typeId == 9) {
											switch (operator) {
												case "=":
												case "!=":
												case "<":
												case "<=":
												case ">":
												case ">=":
													// Only the fixed property name and a listed operator
													// reach the SQL text; the value is bound as a
													// parameter.
													sql.append(" " + property + " " + operator + " ?");
													filterArgs.add(obj);
													break;
												default:
													throw new IllegalArgumentException();
											}
										} else throw new IllegalArgumentException();
										break;
									case "mimeType":
									case "charset":
									case "downloadPath":
										if (typeId == 9) {
											switch (operator) {
												case "=":
												case "!=":
												case "<":
												case "<=":
												case ">":
												case ">=":
													sql.append(" " + property + " " + operator + " ?");
													filterArgs.add(obj);
													break;
												case "in": {
													// Prefix match on a path: trailing slashes are
													// stripped, then the value itself or anything from
													// value/ up to but excluding value0 matches, since
													// '0' is the character right after '/'. Example:
													// 'logs/' matches logs, logs/a and logs/a/b but not
													// logsX.
													String str = ((String)obj).replaceAll("/+$", "");
													sql.append(" ( " + property + " = ? OR ( " + property + " >= ? AND " + property + " < ? ) )");
													filterArgs.add(str);
													filterArgs.add(str + "/");
													filterArgs.add(str + "0");
													break;
												}
												default:
													throw new IllegalArgumentException();
											}
										} else throw new IllegalArgumentException();
										break;
									case "createdDate":
									case "modifiedDate":
										if (typeId == 9) {
											switch (operator) {
												case "=":
												case "!=":
												case "<":
												case "<=":
												case ">":
												case ">=":
													sql.append(" " + property + " " + operator + " ?");
													// The text must parse as an ISO-8601 date-time with
													// an offset, else OffsetDateTime.parse throws
													// DateTimeParseException; it is bound in the byte
													// form from GenericConverters, which queryFiles
													// reads back with bytesToInstant.
													filterArgs.add(GenericConverters.instantToBytes(OffsetDateTime.parse((String)obj).toInstant()));
													break;
												default:
													throw new IllegalArgumentException();
											}
										} else throw new IllegalArgumentException();
										break;
									case "fileSize":
									case "transferredSize":
										if (typeId == 8) {
											switch (operator) {
												case "=":
												case "!=":
												case "<":
												case "<=":
												case ">":
												case ">=":
													// ifnull makes a NULL size compare as 0.
													sql.append(" ifnull(" + property + ",0) " + operator + " ?");
													filterArgs.add(obj);
													break;
												default:
													throw new IllegalArgumentException();
											}
										} else throw new IllegalArgumentException();
										break;
									case "completed": {
										if (typeId == 7) {
											switch (operator) {
												case "=":
												case "!=":
													// Compares the truth value of transferredSize >=
													// fileSize with the Boolean argument, which
													// SimpleSQLiteQuery binds as 1 or 0.
													sql.append(" ( transferredSize >= fileSize ) " + operator + " ?");
													filterArgs.add(obj);
													break;
												default:
													throw new IllegalArgumentException();
											}
										} else throw new IllegalArgumentException();
										break;
									}
									case "template": {
										if (typeId == 7) {
											switch (operator) {
												case "=":
												case "!=":
													// The bit to test comes from FileData.defaultValues;
													// if template has no entry the mask is 0 and the
													// test is always false.
													int flag = FileData.defaultValues.getOrDefault(property, 0);
													sql.append(" ( ( flags & " + flag + " ) != 0 ) " + operator + " ?");
													filterArgs.add(obj);
													break;
												default:
													throw new IllegalArgumentException();
											}
										} else throw new IllegalArgumentException();
										break;
									}
									default:
										throw new IllegalArgumentException();
								}
								state = 2;
							} else throw new IllegalArgumentException();
							break;
						}
						case 10: { // is the end of the filter
							// Accept if state is:
							//   0: (empty filter)
							//   2: a property or a closing parenthesis was just found
							if (state == 0 || state == 2 || state == 7 || state == 8 || state == 9) {
								// An unclosed '(' is rejected here; an empty or blank filter
								// arrives in state 0 and adds no WHERE clause.
								if (subquery == 0) {
									state = 10; // end-of-string
									if (isFilters) sql.append(" )");
								} else throw new IllegalArgumentException();
							} else throw new IllegalArgumentException();
							break;
						}
						default:
							throw new IllegalArgumentException();
					}

					// The next search starts where this token ended; the empty end match leaves
					// pos unchanged, but state 10 ends the loop.
					pos = m.end();
				}
			}
		}

		if (after != null) {
			if (isFilters) {
				// Results are always ordered by key, so passing the last key of one page as after
				// returns the rows that follow it.
				sql.append(" AND ( key > ? )");
			} else {
				sql.append(" WHERE key > ?");
			}
			filterArgs.add(after);
		}

		sql.append(" ORDER BY key ASC");

		if (limit != null) {
			// The limit is bound as a parameter, not spliced into the SQL text.
			sql.append(" LIMIT ?");
			filterArgs.add(limit);
		}

		return new SimpleSQLiteQuery(sql.toString(), filterArgs.toArray());
	}


	public final FileData[] queryFiles(String query, Long after, final Integer limit) {
		int index = 0;
		FileData[] files;
		if (query == null) {
			// A null after becomes 0, so this path returns only rows with key above 0; a null
			// limit becomes -1, which SQLite treats as no limit.
			long afterKey = after == null ? 0L : after.longValue();
			int maxCount = limit == null ? -1 : limit;
			FileAccess_Impl impl = (FileAccess_Impl) this;
			RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT * FROM FileData WHERE key > ? ORDER BY key ASC LIMIT ?", 2);
			roomQuery.bindLong(1, afterKey);
			roomQuery.bindLong(2, maxCount);
			RoomDatabase database = impl.database;
			database.assertNotSuspendingTransaction();
			Cursor cursor = database.query(roomQuery, null);
			try {
				int keyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "key");
				int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
				int etagColumn = CursorUtil.getColumnIndexOrThrow(cursor, "etag");
				int mimeTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "mimeType");
				int charsetColumn = CursorUtil.getColumnIndexOrThrow(cursor, "charset");
				int createdDateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdDate");
				int modifiedDateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "modifiedDate");
				int downloadPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "downloadPath");
				int fileSizeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "fileSize");
				int transferredSizeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "transferredSize");
				int flagsColumn = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
				// The array is sized from the cursor's row count up front and filled in key order.
				files = new FileData[cursor.getCount()];
				while (cursor.moveToNext()) {
					long key = cursor.getLong(keyColumn);
					String id;
					if (cursor.isNull(idColumn)) {
						id = null;
					} else {
						id = cursor.getString(idColumn);
					}
					FileData file = new FileData(key, id);
					if (cursor.isNull(etagColumn)) {
						file.etag = null;
					} else {
						file.etag = cursor.getString(etagColumn);
					}
					if (cursor.isNull(mimeTypeColumn)) {
						file.mimeType = null;
					} else {
						file.mimeType = cursor.getString(mimeTypeColumn);
					}
					if (cursor.isNull(charsetColumn)) {
						file.charset = null;
					} else {
						file.charset = cursor.getString(charsetColumn);
					}
					file.createdDate = GenericConverters.bytesToInstant(cursor.isNull(createdDateColumn) ? null : cursor.getBlob(createdDateColumn));
					file.modifiedDate = GenericConverters.bytesToInstant(cursor.isNull(modifiedDateColumn) ? null : cursor.getBlob(modifiedDateColumn));
					if (cursor.isNull(downloadPathColumn)) {
						file.downloadPath = null;
					} else {
						file.downloadPath = cursor.getString(downloadPathColumn);
					}
					file.fileSize = cursor.getLong(fileSizeColumn);
					file.transferredSize = cursor.getLong(transferredSizeColumn);
					file.flags = cursor.getInt(flagsColumn);
					files[index] = file;
					index++;
				}
			} finally {
				cursor.close();
				// release hands the RoomSQLiteQuery back to Room's pool, so it must not be used
				// after this.
				roomQuery.release();
			}
		} else {
			final SimpleSQLiteQuery filterQuery = buildFilterQuery("SELECT * FROM FileData", query, after, limit);
			RoomDatabase database = ((FileAccess_Impl) this).database;
			database.assertNotSuspendingTransaction();
			Cursor cursor = database.query(filterQuery, null);
			try {
				files = new FileData[cursor.getCount()];
				while (cursor.moveToNext()) {
					// Rows here are mapped by FileAccess_Impl.fileDataFromCursor instead of the
					// explicit column reads above.
					files[index] = FileAccess_Impl.fileDataFromCursor(cursor);
					index++;
				}
			} finally {
				cursor.close();
			}
		}
		return files;
	}




	/**
	 * Guards deleteCallback and the callback calls made from deleteByIds.
	 */
	public final Object lock = new Object();
	/**
	 * Called once per id of each batch that deleted at least one row, while lock is held; null
	 * disables it.
	 */
	public Consumer<String> deleteCallback = null;
}
