/*
 * Stores a user's name and authentication record, checks credentials against that record and
 * applies JSON update requests to it. AuthColumns holds one credential: a salted MD5 password, an
 * HOTP or TOTP seed with its parameters, an optional salted SHA-256 reset secret, lockout
 * timestamps and flag bits. It generates HMAC codes, verifies input and exports its public
 * settings as JSON. updateFromJson checks the current record with oldPassword, builds a new
 * AuthColumns whose sequenceId is one higher, validates it, and assigns it to authColumns only as
 * its last step, so any exception leaves the previous record in place. The static helpers coerce
 * loosely typed JSON values, and strictDefault is shared by every record that reset creates.
 */
package com.norrelio.console;

import android.util.Base64;

import java.util.TimeZone;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    /**
     * toJson reports LEGACY_PASSWORD and PASSWORD both as "password". verifyCode checks
     * LEGACY_PASSWORD against uppercase hex text and PASSWORD against raw MD5 bytes.
     */
    public enum AuthType {
        NONE, LEGACY_PASSWORD, PASSWORD, HOTP, TOTP;
    }

    /**
     * Read by reset: when true, every non-NONE record that reset creates gets FLAG_STRICT. It is
     * atomic and static, so one setting applies across all threads and users.
     */
    public static final AtomicBoolean strictDefault = new AtomicBoolean(false);

    public static class AuthColumns {
        /**
         * Shared by all records. Both reset and updateFromJson synchronize on this object around
         * nextBytes.
         */
        public static final SecureRandom random = new SecureRandom();
        /**
         * Entry n is 10^n for n from 0 to 9. generateCode uses it to cut a code to n digits; for
         * digits of 10 no entry is used and the full 31-bit value is returned.
         */
        public static final int[] POWERS_OF_TEN = {
                1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
        };

        /**
         * updateFromJson sets each replacement record to the previous value plus one.
         */
        public long sequenceId = 0;
        public AuthType type;
        public String password;
        /**
         * For PASSWORD this is MD5 of the password followed by the salt. For HOTP and TOTP it is
         * the decoded seed, used as the HMAC key.
         */
        public byte[] secret;
        public byte[] salt;
        public String label;
        public String qrcode;
        public String issuer;
        public String algorithm;
        /**
         * The boxed OTP parameters stay null for password and none records. verifyCode and
         * generateCode unbox them, so they must be set before an OTP check.
         */
        public Integer digits;
        public Long counter;
        public Integer period;
        public Integer ttl;
        public Integer trials;
        public int failedPasswordAttempts;
        public Date lockoutBefore;
        public Date lastCheckTime;
        public Date expirationTime;
        public Date lastModifyTime;
        /**
         * Bit set of the FLAG_ constants below, which toJson reports as separate booleans.
         */
        public int flags;
        /**
         * Salted SHA-256 of a reset text. While it is non-null, verifyPassword accepts only that
         * text.
         */
        public byte[] resetSecret;

        public static final int FLAG_SYNCED = 1;
        public static final int FLAG_STRICT = 2;
        public static final int FLAG_MANAGED = 4;
        public static final int FLAG_NUMERIC = 8;

        /**
         * Emits only the descriptive settings: password, secret, salt and resetSecret never
         * appear. putOpt skips null values, so unset fields are left out rather than written as
         * null.
         */
        public final JSONObject toJson() {
            Date now = new Date();
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe. UTC plus the literal 'Z' gives ISO-8601 text.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            String type = null;
            if (this.type != null) {
                switch (this.type) {
                    case NONE:
                        type = "none";
                        break;
                    case LEGACY_PASSWORD:
                    case PASSWORD:
                        type = "password";
                        break;
                    case HOTP:
                        type = "hotp";
                        break;
                    case TOTP:
                        type = "totp";
                        break;
                }
            }

            try {
                JSONObject json = new JSONObject();
                return json.
                        putOpt("type", type).
                        putOpt("label", label).
                        putOpt("qrcode", qrcode).
                        putOpt("issuer", issuer).
                        putOpt("algorithm", algorithm).
                        putOpt("digits", digits).
                        putOpt("counter", counter != null ? counter.toString() : null).
                        putOpt("period", period).
                        putOpt("ttl", ttl).
                        putOpt("trials", trials).
                        putOpt("expirationTime", expirationTime != null ? df.format(expirationTime) : null).
                        putOpt("lastModifyTime", lastModifyTime != null ? df.format(lastModifyTime) : null).
                        putOpt("failedPasswordAttempts", failedPasswordAttempts).
                        putOpt("lockoutBefore", lockoutBefore != null ? df.format(lockoutBefore) : null).
                        putOpt("lockoutMillis", lockoutBefore != null ? remainingLockoutMillis(now) : null).
                        putOpt("lastCheckTime", lastCheckTime != null ? df.format(lastCheckTime) : null).
                        putOpt("synced", (flags & FLAG_SYNCED) != 0 ? true : false).
                        putOpt("strict", (flags & FLAG_STRICT) != 0 ? true : false).
                putOpt("managed", (flags & FLAG_MANAGED) != 0 ? true : false).
                putOpt("numeric", (flags & FLAG_NUMERIC) != 0 ? true : false);
            } catch (JSONException e) {
                // A JSONException yields null, so callers must handle a missing object.
                return null;
            }
        }

        /**
         * Cached by generateCode on first use. reset sets it to null, so a new secret or algorithm
         * gets a fresh instance.
         */
        public Mac mac;
        // HMAC over the big-endian counter, then dynamic truncation to the configured number of digits
        public final int generateCode(long counter) throws InvalidKeyException, NoSuchAlgorithmException {
            if (mac == null) {
                // The algorithm is stored without its prefix, so "SHA256" becomes "HmacSHA256".
                // The key is bound once, at creation.
                mac = Mac.getInstance(algorithm.startsWith("Hmac") ? algorithm : "Hmac" + algorithm);
                mac.init(new SecretKeySpec(secret, "RAW"));
            }
            // The counter is fed to the HMAC as 8 big-endian bytes.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // The low nibble of the last byte picks an offset from 0 to 15. With SHA-1's 20-byte
            // output, offset+3 is at most 18, so the read stays in bounds.
            int offset = hash[hash.length - 1] & 0x0F;

            // Masking the first byte with 0x7F clears the sign bit, so the code lies in the range
            // 0 to 2^31-1.
            int code = ((hash[offset] & 0x7F) << 24) |
                    ((hash[offset + 1] & 0xFF) << 16) |
                    ((hash[offset + 2] & 0xFF) << 8) |
                    (hash[offset + 3] & 0xFF);

            // For example, with digits 6 the method returns code % 1000000.
            return (digits < POWERS_OF_TEN.length) ? (code % POWERS_OF_TEN[digits]) : code;
        }

        /**
         * The result is nonzero only when both timestamps are set and lastCheckTime is not after
         * now. For example, a lockout ending at 10:00:30 checked at 10:00:00 gives 30000. A
         * lockout already past gives 0 through Math.max.
         */
        public final long remainingLockoutMillis(Date now) {
            return (lockoutBefore != null && lastCheckTime != null && lastCheckTime.compareTo(now) <= 0) ?
                    Math.max(0, lockoutBefore.getTime() - now.getTime()) : 0;
        }

        /**
         * Hashes the UTF-8 bytes of input and then the salt; either one is skipped when it is
         * null. An algorithm name the provider does not recognise returns null instead of
         * throwing.
         */
        public final byte[] digest(String input, String algo) {
            byte[] result;
            try {
                MessageDigest md = MessageDigest.getInstance(algo);
                if (input != null) {
                    md.update(input.getBytes(StandardCharsets.UTF_8));
                }
                if (salt != null) {
                    md.update(salt);
                }
                result = md.digest();
            } catch (GeneralSecurityException e) {
                result = null;
            }
            return result;
        }

        /**
         * A non-empty password makes a PASSWORD record with a fresh 8-byte salt. A null or empty
         * password makes a NONE record with no secret or salt. Both branches then clear every OTP
         * field, the lockout state and the flags. The OTP branches of updateFromJson call
         * reset(null) first and then fill in their own fields.
         */
        public final void reset(String password, Date now) {
            if (password != null && !password.isEmpty()) {
                type = AuthType.PASSWORD;
                this.password = password;
                salt = new byte[8];
                synchronized (random) {
                    random.nextBytes(salt);
                }
                // The cached Mac is dropped so the next generateCode call cannot reuse the old
                // key.
                mac = null;
                secret = digest(password, "MD5");
                // Clearing resetSecret means verifyPassword checks the new password itself.
                resetSecret = null;
            } else {
                type = AuthType.NONE;
                this.password = null;
                mac = null;
                salt = null;
                secret = resetSecret = null;
            }

            // Label and issuer become empty strings rather than null, so toJson still emits them.
            label = "";
            qrcode = null;
            issuer = "";
            algorithm = null;
            digits = null;
            counter = null;
            period = null;
            ttl = null;
            trials = null;
            expirationTime = null;
            lastModifyTime = now;
            failedPasswordAttempts = 0;
            lockoutBefore = null;
            lastCheckTime = null;
            // Flags start from zero, and only strict and numeric are derived again below.
            flags = 0;

            if (type != AuthType.NONE) {
                if (strictDefault.get()) {
                    flags |= FLAG_STRICT;
                }
                // For example, "1234" sets FLAG_NUMERIC, while "12a4" does not.
                if (this.password.matches("[0-9]+")) {
                    flags |= FLAG_NUMERIC;
                }
            }
        }

        /**
         * There are three cases. If resetSecret is set, only input whose salted SHA-256 matches it
         * passes. Otherwise, non-null input goes to verifyCode. A null input returns true without
         * consulting the record. Any exception yields false.
         */
        public final boolean verifyPassword(String input, Date now) {
            boolean result = false;
            try {
                if (resetSecret != null) {
                    if (input != null) {
                        byte[] hash = digest(input, "SHA256");
                        result = Arrays.equals(hash, resetSecret);
                    }
                } else if (input != null) {
                    result = verifyCode(input, now);
                } else {
                    result = true;
                }
            } catch (Exception e) {
            }
            return result;
        }

        public AuthColumns() {
        }

        /**
         * The version becomes sequenceId. Type stays null until reset or the caller sets it.
         */
        public AuthColumns(long version) {
            this.sequenceId = version;
        }

        /**
         * Dispatches on type. Any exception, including a null type or non-numeric input, is
         * swallowed and yields false. For HOTP, this method also advances the stored counter and
         * expiry.
         */
        public final boolean verifyCode(String input, Date now) {
            boolean result = false;
            try {
                switch (type) {
                    case HOTP:
                    case TOTP:
                        // The length must equal digits exactly, so leading zeros are required. For
                        // example, code 42 with 6 digits must be entered as "000042".
                        if (input.length() == digits) {
                            // A 10-digit input above Integer.MAX_VALUE throws here and yields
                            // false.
                            long candidate = Integer.parseInt(input, 10);
                            long counterFirst;
                            long counterLast;
                            if (type == AuthType.TOTP) {
                                // TOTP accepts the time steps from (now - (ttl - period)) / period
                                // up to now / period. For example, with period 30, ttl 90 and now
                                // at 600000 ms, steps 18 to 20 are accepted. When ttl equals
                                // period, only the current step is accepted.
                                counterFirst = (now.getTime() - Math.max(ttl - period, 0) * 1000L) / (period * 1000L);
                                counterLast = now.getTime() / (period * 1000L);
                            } else {
                                // An HOTP match opens a validity window. Once that window has
                                // passed, or when expirationTime lies more than ttl ahead, the
                                // stored counter moves past the used value.
                                if (expirationTime != null) {
                                    long timeLeft = expirationTime.getTime() - now.getTime();
                                    if (timeLeft <= 0 || timeLeft > ttl * 1000L) {
                                        counter++;
                                        expirationTime = null;
                                    }
                                }
                                // Counters from counter to counter+trials inclusive are tried. For
                                // example, counter 5 with trials 9 tries 5 through 14.
                                counterFirst = counter;
                                counterLast = counter + trials;
                            }

                            // The loop variable shadows the field and always runs at least once.
                            // It stops on a match or after testing counterLast.
                            for (long counter = counterFirst; ; ++counter) {
                                if (candidate == generateCode(counter)) {
                                    if (type == AuthType.HOTP) {
                                        // With ttl 0 each code is single-use: the counter moves
                                        // past the match. With a positive ttl, the counter stays
                                        // on the matched value and the same code keeps passing
                                        // until expirationTime. A repeat match of that counter
                                        // does not extend the window.
                                        if (ttl <= 0) {
                                            this.counter = counter + 1;
                                            expirationTime = null;
                                        } else if (expirationTime == null || this.counter != counter) {
                                            this.counter = counter;
                                            expirationTime = new Date(now.getTime() + ttl * 1000L);
                                        }
                                    }
                                    result = true;
                                    break;
                                } else if (counter == counterLast) {
                                    break;
                                }
                            }
                        }
                        break;

                    case NONE:
                        // A record with no credential accepts only the empty string.
                        result = input.isEmpty();
                        break;

                    case LEGACY_PASSWORD: {
                        // Each MD5 byte is written with toHexString, which gives one character for
                        // values below 0x10 (0x0A becomes "a"). The text is then uppercased and
                        // its bytes compared with secret.
                        StringBuffer sb = new StringBuffer();
                        byte[] md5Pwd = digest(input, "MD5");
                        for (byte md5Quad : md5Pwd) {
                            sb.append(Integer.toHexString(md5Quad & 0xFF));
                        }
                        result = Arrays.equals(sb.toString().toUpperCase().getBytes(StandardCharsets.UTF_8), secret);
                        break;
                    }

                    case PASSWORD:
                        // The input is salted with the stored salt and hashed with MD5, then
                        // compared byte for byte with secret.
                        result = Arrays.equals(digest(input, "MD5"), secret);
                        break;

                    default:
                        throw new IllegalArgumentException();
                }
            } catch (Exception e) {
            }
            return result;
        }
    }

    public final long userId;
    public final String userName;
    /**
     * Replaced as a whole by updateFromJson and never edited in place there, apart from the HOTP
     * state changes that verification makes.
     */
    public AuthColumns authColumns;

    /**
     * Only actual String instances pass. Numbers, booleans and null return the default.
     */
    public static String toStringOrDefault(Object value, String defaultValue) {
        return (value instanceof String) ? (String) value : defaultValue;
    }

    /**
     * Treats both a missing value and "" as null.
     */
    public static String toNonEmptyString(Object value) {
        String str = toStringOrDefault(value, null);
        return (str == null || str.isEmpty()) ? null : str;
    }

    /**
     * Accepts a decimal string or a Number and checks it against whichever bounds are non-null,
     * throwing IllegalArgumentException when out of range. Any other value returns defaultValue
     * unchecked. For example, with bounds 4 to 10, "8" gives 8, "12" throws, and an absent value
     * gives the default. A non-numeric string throws NumberFormatException.
     */
    public static Integer toBoundedInteger(
            Object value, Integer defaultValue, Integer minValue, Integer maxValue) {
        Integer result = defaultValue;

        if (value instanceof String) {
            BigInteger bi = new BigInteger((String) value, 10);

            if ((minValue != null && bi.compareTo(BigInteger.valueOf(minValue)) < 0) ||
                    (maxValue != null && bi.compareTo(BigInteger.valueOf(maxValue)) > 0)) {
                throw new IllegalArgumentException();
            }

            result = bi.intValue();
        } else if (value instanceof Number) {
            // Fractional numbers are truncated, so 7.9 is treated as 7.
            long temp = ((Number) value).longValue();

            if ((minValue != null && temp < minValue) ||
                    (maxValue != null && temp > maxValue)) {
                throw new IllegalArgumentException();
            }

            result = (int) temp;
        }

        return result;
    }

    /**
     * Holds the name plus a nested "auth" object; auth is omitted when authColumns is null.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", userName);
            if (authColumns != null) {
                json.put("auth", authColumns.toJson());
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * json format:
     * {
     *   "password":"secret", // optional
     *   "oldPassword":"secret", // optional, must pass the current verification
     *   "auth": { // optional
     *     "type": "none|password|hotp|totp",
     *     "secret":"base64-encoded-seed", // the password itself for password; must be empty for none
     *     "label":"account-label",
     *     "qrcode":"image-url-if-available"
     *     "issuer":"issuer-name",
     *     "algorithm":"SHA1|SHA256|SHA384|SHA512", // an "Hmac" prefix is accepted; anything else becomes SHA1
     *     "digits":"number-of-digits", // 4 to 10, default 6
     *     "counter":"integer", // for hotp only
     *     "period":"duration-in-seconds", // for totp only, at least 30
     *     "ttl":"ttl-in-seconds", // 0 means one-time-code for hotp; for totp, ttl must be at least one period and no more than 100 periods
     *     "trials":"integer", // for hotp only
     *     "strict": true|false, // true requires a type other than none; false is rejected if already strict
     *     "resetSecret":"secret-for-resetting"
     *   }
     * }
     * @param json The incoming argument is described above.
     */
    public final void updateFromJson(JSONObject json) {
        // A null request does nothing. A request with neither "auth" nor "password" returns
        // without changing the record.
        if (json != null) {
            Date now = new Date();
            final JSONObject arg = json.optJSONObject("auth");
            final String newPasswordStr = toStringOrDefault(json.opt("password"), null);
            final String oldPasswordStr = toStringOrDefault(json.opt("oldPassword"), null);
            AuthColumns ac;
            if (arg != null) {
                // The old password must pass the current record before anything is built. With a
                // null oldPassword this passes unless a reset secret is set. For HOTP, the check
                // itself may advance the current counter.
                if (!authColumns.verifyPassword(oldPasswordStr, now)) {
                    throw new SecurityException();
                }

                // Work happens on a new record, and authColumns stays untouched until the final
                // assignment.
                ac = new AuthColumns(authColumns.sequenceId + 1);

                // A missing, non-string or unknown type becomes "", which reaches the default
                // branch and throws.
                String typeStr = toStringOrDefault(arg.opt("type"), null);
                if (typeStr != null) {
                    switch (typeStr) {
                        case "none":
                        case "password":
                        case "hotp":
                        case "totp":
                            break;
                        default:
                            typeStr = "";
                            break;
                    }
                } else {
                    typeStr = "";
                }
                switch (typeStr) {
                    case "none": {
                        ac.reset(null, now);
                        // A "none" request carrying a non-empty secret is rejected.
                        if (toNonEmptyString(arg.opt("secret")) != null) {
                            throw new IllegalArgumentException();
                        }
                        break;
                    }

                    case "password":
                        // The secret is the password itself. A missing or empty secret turns the
                        // record into NONE, and the label fields are then skipped.
                        ac.reset(toStringOrDefault(arg.opt("secret"), null), now);
                        if (ac.type != AuthType.NONE) {
                            ac.label = toStringOrDefault(arg.opt("label"), null);
                            ac.qrcode = toNonEmptyString(arg.opt("qrcode"));
                            ac.issuer = toStringOrDefault(arg.opt("issuer"), null);
                        }
                        break;

                    case "hotp": {
                        ac.reset(null, now);

                        ac.type = AuthType.HOTP;
                        // The seed must decode to at least 16 bytes (128 bits), or the request is
                        // rejected.
                        ac.secret = Base64.decode(toStringOrDefault(arg.opt("secret"), ""), Base64.DEFAULT);
                        if (ac.secret.length * 8 < 128) {
                            throw new IllegalArgumentException();
                        }

                        ac.label = toStringOrDefault(arg.opt("label"), null);
                        ac.qrcode = toNonEmptyString(arg.opt("qrcode"));
                        ac.issuer = toStringOrDefault(arg.opt("issuer"), null);

                        // Normalised to the bare name that generateCode expects. An unrecognised
                        // name silently becomes SHA1.
                        String algorithm = toStringOrDefault(arg.opt("algorithm"), null);
                        if (algorithm != null) {
                            switch (algorithm) {
                                case "SHA1":
                                case "SHA256":
                                case "SHA384":
                                case "SHA512":
                                    break;
                                case "HmacSHA1":
                                case "HmacSHA256":
                                case "HmacSHA384":
                                case "HmacSHA512":
                                    algorithm = algorithm.substring("Hmac".length());
                                    break;
                                default:
                                    algorithm = "SHA1";
                                    break;
                            }
                        } else {
                            algorithm = "SHA1";
                        }
                        ac.algorithm = algorithm;

                        ac.digits = toBoundedInteger(arg.opt("digits"), 6, 4, 10);

                        // A decimal string or a Number is converted to long; any other value
                        // leaves the counter at 0.
                        Object counterObj = arg.opt("counter");
                        long counterInt = 0;
                        if (counterObj instanceof String) {
                            BigInteger counterBigInt = new BigInteger((String) counterObj, 10);
                            counterInt = counterBigInt.longValue();
                        } else if (counterObj instanceof Number) {
                            counterInt = ((Number) counterObj).longValue();
                        }
                        ac.counter = counterInt;

                        // ttl defaults to 0, which means single-use codes; trials must be between
                        // 0 and 99 and defaults to 9.
                        ac.ttl = toBoundedInteger(arg.opt("ttl"), 0, 0, null);
                        ac.trials = toBoundedInteger(arg.opt("trials"), 9, 0, 99);
                        // OTP records are always strict and numeric, whatever strictDefault holds.
                        ac.flags |= AuthColumns.FLAG_STRICT | AuthColumns.FLAG_NUMERIC;
                        break;
                    }

                    case "totp": {
                        ac.reset(null, now);

                        ac.type = AuthType.TOTP;
                        ac.secret = Base64.decode(toStringOrDefault(arg.opt("secret"), ""), Base64.DEFAULT);
                        if (ac.secret.length * 8 < 128) {
                            throw new IllegalArgumentException();
                        }

                        ac.label = toStringOrDefault(arg.opt("label"), null);
                        ac.qrcode = toNonEmptyString(arg.opt("qrcode"));
                        ac.issuer = toStringOrDefault(arg.opt("issuer"), null);

                        String algorithm = toStringOrDefault(arg.opt("algorithm"), null);
                        if (algorithm != null) {
                            switch (algorithm) {
                                case "SHA1":
                                case "SHA256":
                                case "SHA384":
                                case "SHA512":
                                    break;
                                case "HmacSHA1":
                                case "HmacSHA256":
                                case "HmacSHA384":
                                case "HmacSHA512":
                                    algorithm = algorithm.substring("Hmac".length());
                                    break;
                                default:
                                    algorithm = "SHA1";
                                    break;
                            }
                        } else {
                            algorithm = "SHA1";
                        }
                        ac.algorithm = algorithm;

                        ac.digits = toBoundedInteger(arg.opt("digits"), 6, 4, 10);
                        // period is at least 30 seconds and defaults to 30. ttl runs from one
                        // period to 100 periods and defaults to one. For example, period 60 allows
                        // ttl from 60 to 6000.
                        ac.period = toBoundedInteger(arg.opt("period"), 30, 30, null);
                        ac.ttl = toBoundedInteger(arg.opt("ttl"),
                                ac.period, ac.period, 100 * ac.period);
                        ac.flags |= AuthColumns.FLAG_STRICT | AuthColumns.FLAG_NUMERIC;
                        break;
                    }

                    default:
                        throw new IllegalArgumentException();
                }

                // A NONE record cannot take a reset secret. OTP records get a fresh salt here,
                // because reset(null) left theirs null. Afterwards, verifyPassword on this record
                // accepts only the reset text.
                String resetSecret = toNonEmptyString(arg.opt("resetSecret"));
                if (resetSecret != null) {
                    if (ac.type == AuthType.NONE) {
                        throw new IllegalArgumentException();
                    }
                    if (ac.salt == null) {
                        ac.salt = new byte[8];
                        SecureRandom random = AuthColumns.random;
                        synchronized (random) {
                            random.nextBytes(ac.salt);
                        }
                    }
                    ac.resetSecret = ac.digest(resetSecret, "SHA256");
                    ac.flags |= AuthColumns.FLAG_MANAGED;
                }

                // Only a real Boolean counts. true requires a credential. false is rejected when
                // the new record is already strict, which holds for every OTP type and for
                // password records made while strictDefault is set.
                Object strictObj = arg.opt("strict");
                Boolean strict = (strictObj instanceof Boolean) ? (Boolean) strictObj : null;
                if (strict != null) {
                    if (strict) {
                        if (ac.type == AuthType.NONE) {
                            throw new IllegalArgumentException();
                        }
                        ac.flags |= AuthColumns.FLAG_STRICT;
                    } else if ((ac.flags & AuthColumns.FLAG_STRICT) != 0) {
                        throw new IllegalArgumentException();
                    }
                }

                // A "password" sent alongside "auth" must verify against the new record, for
                // example a current TOTP code for a new seed. For HOTP, success may advance
                // ac.counter.
                if (newPasswordStr != null) {
                    if (!ac.verifyCode(newPasswordStr, now)) {
                        throw new IllegalArgumentException();
                    }
                }
            } else if (newPasswordStr != null) {
                if (!authColumns.verifyPassword(oldPasswordStr, now)) {
                    throw new SecurityException();
                }

                ac = new AuthColumns(authColumns.sequenceId + 1);
                ac.reset(newPasswordStr, now);
            } else {
                return;
            }

            // This is the only point where the stored record changes, so every earlier throw
            // leaves the user's credential as it was.
            authColumns = ac;
        }
    }

    /**
     * Uses user id 0.
     */
    public UserData(String userName) {
        this(0, userName);
    }

    public UserData(long id, String name) {
        this.userId = id;
        this.userName = name;
        // The starting record has a null type. verifyPassword returns true for a null input and
        // false otherwise, because verifyCode's switch on a null type throws.
        this.authColumns = new AuthColumns();
    }
}
