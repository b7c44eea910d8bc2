/*
 * Feeds MainActivity.fillItems five config texts (locos first, then articles, then routes, an
 * empty fourth text, and the layout) and checks the static lookup tables it fills. Each test
 * passes its own full array, because those tables are static and keep their contents from one test
 * to the next.
 */
package ctrl.remotecs3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The rules by which the station's config files become the app's locos, articles and layout. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFilesTest {

    @Test
    public void locosTakeAddressFunctionsAndTraction() {
        MainActivity.fillItems(new String[] {
                "lokomotive\n .uid=0xc003\n .name=D\n .typ=dcc\n .adresse=0x0203\n .funktionen\n ..nr=1\n ..typ=148\n ..dauer=3\n"
                        + "lokomotive\n .uid=0x4006\n .name=M\n .typ=mm2_prg\n .adresse=0x51\n"
                        + "lokomotive\n .uid=0x4f00\n .name=T\n .traktion\n ..lok=0x4006\n ..lok=0xc003\n",
                "", "", "", ""});
        // Locos are keyed by their uid written as eight zero-padded hex digits, so 0xc003 becomes
        // "0000c003"; the address 0x0203 gives 515.
        DccPacket dcc = MainActivity.locoByUid.get("0000c003");
        assertEquals(515, dcc.getAddress());
        assertEquals(1, dcc.isFunctionHigh(1));
        assertEquals(3, dcc.getFunctionDuration(1));
        assertEquals(2, dcc.getFunctionCount());
        assertTrue(dcc.isValid());
        // mm2 addresses above 80 are not valid
        assertEquals(0, MainActivity.locoByName.get("M").getAddress());
        // The traction lists its member uids in file order, padded the same way and joined by ";".
        assertEquals("00004006;0000c003", MainActivity.locoByName.get("T").getTraction());
    }

    @Test
    public void articlesAndLayoutElementsAreIndexed() {
        MainActivity.fillItems(new String[] {"",
                "artikel\n .id=12\n .name=S\n .typ=std_rot\n .dectyp=dcc\n .schaltzeit=300\n",
                "fahrstrasse\n .id=4\n .name=R\n",
                "", "[page P]\nelement\n .id=0x20305\n .typ=fahrstrasse\n .artikel=4\nelement\n .id=0x1\n .typ=gerade\n"});
        MagnetArticle article = MainActivity.magnetArticleById.get(MainActivity.magnetArticleKeyByNumber.get(12));
        // A DCC article's address is its number plus 0x3800 minus 1: article 12 gives 0x380B, that
        // is 14347.
        assertEquals(12 + 0x3800 - 1, article.getAddress());
        assertEquals(0, CacheUtils.hexToBytes(article.getEncodedAddress())[3]);
        TrackItem route = MainActivity.elementById.get("0x20305");
        // The element id 0x20305 yields column 5 from its lowest byte and row 3 from the byte
        // above it.
        assertEquals(5, route.getColumn());
        assertEquals(3, route.getRow());
        assertTrue(MainActivity.memoryElementIds.contains("0x20305"));
        assertFalse(MainActivity.toggleElementIds.contains("0x1"));
    }
}
