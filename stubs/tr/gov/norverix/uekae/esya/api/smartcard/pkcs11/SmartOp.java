// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.common.util.bag.Pair;

public class SmartOp {

    /** The slots with a token of each known card type: pairs of slot and card type. */
    public static List<Pair<Long, CardType>> findCardTypesAndSlots() throws SmartCardException {
        List<Pair<Long, CardType>> found = new ArrayList<>();
        for (CardType type : CardType.getCardTypes()) {
            try {
                for (long slot : new SmartCard(type).getTokenPresentSlotList()) {
                    found.add(new Pair<>(slot, type));
                }
            } catch (Exception e) {
                throw new SmartCardException(type + ": " + e.getMessage(), e);
            }
        }
        return found;
    }
}
