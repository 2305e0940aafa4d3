package com.norrelio.console;

/**
 * A certificate predicate; the code says which: 0 matches every certificate.
 */
public final class DefaultPredicate implements CertificateData.Predicate {
    public final int code;

    public DefaultPredicate(int code) {
        this.code = code;
    }

    @Override
    public boolean matches(CertificateData data) {
        return code == 0;
    }
}
