/*
 * Declares the Room database that hands out the solution access object, along with the empty specs
 * that auto-migrations between schema versions 1 and 5 use as callbacks.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.migration.AutoMigrationSpec;

public abstract class SolutionDatabase extends RoomDatabase {

    public abstract SolutionAccess getSolutionAccess();

    public static class AutoMigration_1_5 implements AutoMigrationSpec {}

    public static class AutoMigration_4_5 implements AutoMigrationSpec {}

    public static class AutoMigration_3_4 implements AutoMigrationSpec {}

    public static class AutoMigration_2_3 implements AutoMigrationSpec {}

    public static class AutoMigration_1_2 implements AutoMigrationSpec {}
}
