package com.norrelio.console;

import com.norrelio.util.JsonStringFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The certificate calls of CertificateManagerService's binder on the Room access, chosen by code.
 * The flag lets reserved ("adapi:") certificate names through: 0 enroll (signData, POST
 * security/certs/enroll), 1 insert (installCertificate, .../insert), 2 update (deleteCertificate,
 * .../update), 3 list (exportCertificate, .../list), 4 query (removeCertificate, .../query), 5 sync
 * (importPrivateKey, .../sync), 6 cancel (clearCertificates, .../cancel), 7 renew (generateKeyPair,
 * .../renew), 8 delete (verifyCertificate, .../delete). The worker of the service carries out the
 * task a call leaves on the certificate.
 */
public class CertificateOperation implements JsonStringFunction.FunctionOfJsonObjectEx<Boolean> {
    public final CertificateAccess access;
    public final int code;

    public CertificateOperation(final CertificateAccess access, final int code) {
        this.access = access;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject arguments, final Boolean extended) throws JSONException {
        final CertificateAccess_Impl impl = (CertificateAccess_Impl) access;
        final JSONObject args = arguments != null ? arguments : new JSONObject();
        final boolean privileged = extended != null && extended;
        switch (code) {
            case 0:
                return CertificateAccess_Impl.enrollCertificate(impl, args, privileged);
            case 1:
                return CertificateAccess_Impl.createCertificate(impl, args, privileged);
            case 2:
                return CertificateAccess_Impl.updateCertificate(impl, args, privileged);
            case 3: {
                // every certificate, or those named in "names" or holding one of "usages"
                final JSONArray names = args.optJSONArray("names");
                final JSONArray usages = args.optJSONArray("usages");
                final NameUsagePredicate predicate = new NameUsagePredicate(privileged, names, usages);
                final JSONArray result = new JSONArray();
                for (final CertificateData data : impl.getAllCertificates()) {
                    if (data != null && predicate.matches(data)) {
                        result.put(data.toJson(impl));
                    }
                }
                return result;
            }
            case 4: {
                // the certificate with its key stores, or null when there is none by that name
                final String name = CertificateAccess.asString(args.opt("name"));
                if (name == null || (!privileged && CertificateData.isReservedName(name))) {
                    return null;
                }
                final CertificateData data = impl.findCertificateByName(name);
                return data == null ? null : data.toJson(impl);
            }
            case 5:
                return CertificateAccess_Impl.syncCertificates(impl, args, privileged);
            case 6:
                return CertificateAccess_Impl.cancelCertificateTask(impl, args, privileged);
            case 7:
                return CertificateAccess_Impl.renewCertificate(impl, args, privileged);
            case 8:
                return CertificateAccess_Impl.deleteCertificate(impl, args, privileged);
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
