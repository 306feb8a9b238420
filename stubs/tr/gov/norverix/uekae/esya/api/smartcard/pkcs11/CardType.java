// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.CardTemplate;

/** A kind of card and the PKCS#11 library that drives it. */
public class CardType {

    /** SoftHSM2, which plays the smart card on this machine. */
    public static final CardType SOFTHSM2 = new CardType("SOFTHSM2", "/usr/lib/softhsm/libsofthsm2.so");
    public static final CardType UNKNOWN = new CardType("UNKNOWN", null);

    private static final CardType[] CARD_TYPES = { SOFTHSM2 };

    private final String name;
    private final CardTemplate cardTemplate;

    public CardType(String name, String libraryPath) {
        this.name = name;
        this.cardTemplate = new CardTemplate(libraryPath);
    }

    /** The known card types. */
    public static CardType[] getCardTypes() {
        return CARD_TYPES.clone();
    }

    /** The known card type of that name, or UNKNOWN. */
    public static CardType getCardTypeFromName(String name) {
        for (CardType type : CARD_TYPES) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public static CardType getCardType(String name) {
        return getCardTypeFromName(name);
    }

    public CardTemplate getCardTemplate() {
        return cardTemplate;
    }

    @Override
    public String toString() {
        return name;
    }
}
