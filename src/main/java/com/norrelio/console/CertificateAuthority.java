/*
 * Holds one certificate authority record: its id, its certificate and its install state, all fixed
 * at construction.
 */
package com.norrelio.console;

import java.security.cert.Certificate;

public class CertificateAuthority {
    public final long id;
    public final Certificate certificate;
    public final AuthorityState state;

    /**
     * The install state of an authority; the constructor does not check that it is non-null.
     */
    public enum AuthorityState {
        NONE,
        INSTALLED,
        UNINSTALLED;

        private AuthorityState() {
        }
    }

    public CertificateAuthority(long id, Certificate certificate, AuthorityState state) {
        this.id = id;
        this.certificate = certificate;
        this.state = state;
    }
}
