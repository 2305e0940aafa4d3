/*
 * A Room database that exposes the certificate access object; the two empty spec classes are the
 * hooks that the auto-migrations call after their SQL runs.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;

public abstract class CertificateDatabase extends RoomDatabase
{
    public abstract CertificateAccess certificateAccess();

    public static class AutoMigration_1_2 implements AutoMigrationSpec
    {
    }

    public static class AutoMigration_2_3 implements AutoMigrationSpec
    {
    }
}
