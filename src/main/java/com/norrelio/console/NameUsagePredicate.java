package com.norrelio.console;

import org.json.JSONArray;

/**
 * Matches the certificates named in names or holding one of usages (all of them when both are
 * null); reserved names only for a privileged caller.
 */
public final class NameUsagePredicate implements CertificateData.Predicate {
    public final boolean privileged;
    public final JSONArray names;
    public final JSONArray usages;

    public NameUsagePredicate(boolean privileged, JSONArray names, JSONArray usages) {
        this.privileged = privileged;
        this.names = names;
        this.usages = usages;
    }

    @Override
    public boolean matches(CertificateData data) {
        if (!privileged && CertificateData.isReservedName(data.name)) {
            return false;
        }
        boolean matches = names == null && usages == null;
        for (int i = 0; !matches && names != null && i < names.length(); i++) {
            matches = data.name.equals(names.opt(i));
        }
        for (int i = 0; !matches && usages != null && data.usages != null && i < usages.length(); i++) {
            matches = data.usages.contains(usages.opt(i));
        }
        return matches;
    }
}
