package com.norrelio.compat.semver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ordering that the system update check uses to tell whether a firmware is newer. */
@RunWith(RobolectricTestRunner.class)
public class SemanticVersionTest {
    private static int compareCore(String a, String b) {
        return SemanticVersion.compareIdentifiers(new SemanticVersion(a).coreParts, new SemanticVersion(b).coreParts);
    }

    @Test
    public void coreNumbersCompareNumerically() {
        assertEquals(Arrays.asList(1, 10, 0), new SemanticVersion("1.10.0").coreParts);
        assertTrue(compareCore("1.10.0", "1.9.0") > 0);
        assertTrue(compareCore("2.0.0", "10.0.0") < 0);
        assertEquals(0, compareCore("1.2.3", "1.2.3+b5"));
    }

    @Test
    public void shorterAndEmptyListsRankLower() {
        assertTrue(compareCore("1.2", "1.2.0") < 0);
        assertTrue(compareCore("", "1") < 0);
        assertTrue(compareCore("1", "") > 0);
    }

    @Test
    public void preReleaseIdentifiers() {
        SemanticVersion alpha = new SemanticVersion("1.0.0-alpha.1");
        SemanticVersion beta = new SemanticVersion("1.0.0-beta");
        assertEquals(Arrays.asList("alpha", 1), alpha.preReleaseParts);
        assertTrue(SemanticVersion.compareIdentifiers(alpha.preReleaseParts, beta.preReleaseParts) < 0);
        // A number ranks below a word, and "01" (a leading zero) stays a word.
        assertTrue(SemanticVersion.compareIdentifiers(Arrays.asList(1), Arrays.asList("a")) < 0);
        assertEquals(Arrays.asList("01"), SemanticVersion.parseIdentifiers("01", null));
    }

    @Test
    public void looseTextKeepsItsRemainder() {
        SemanticVersion loose = new SemanticVersion("1.2beta");
        assertEquals(Arrays.asList(1, 2), loose.coreParts);
        assertEquals("beta", loose.remainder);
        assertEquals("1.2.3-rc.1+b5", new SemanticVersion("1.2.3-rc.1+b5").toString());
    }
}
