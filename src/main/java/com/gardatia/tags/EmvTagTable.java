/*
 * Holds a fixed lookup table from integer tag ids to EmvTag records and hands records out by id
 * through findTag. The static initializer runs once, when the class is first used: it sets the
 * counters and key, fills tagsById with one put per id, builds one entry's name through
 * decodeString, and finally updates the counters. Real tag bytes are packed big-endian into the
 * key, such as 0x9F02 or 0xDF8129, and a run of negative ids from -16777215 to -16777187 sits
 * beside them without overlap. Three more static fields exist: key, read only by decodeString, and
 * stateValue and stateCounter, which the static block and every findTag call rewrite. Nothing
 * shown changes the map after class initialization.
 */
package com.gardatia.tags;

import android.view.ViewConfiguration;

import com.gardatia.strings.DecodeState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The class cannot be instantiated (see the private constructor) and every member is static. Its
 * state comes into being when the JVM initializes the class on first use, for example on the first
 * findTag call from another class.
 */
public class EmvTagTable {

    /**
     * Keyed by Integer tag id. It is assigned and filled only inside the static block, so it is
     * complete before findTag can be reached from other classes: the JVM finishes class
     * initialization before a static method runs for them. A second put with an existing key would
     * silently replace the earlier record, because HashMap keeps one value per key.
     */
    private static HashMap<Integer, EmvTag> tagsById;

    static {
        // This assigns a field declared at the bottom of the class. Java allows a simple-name
        // assignment to a later-declared static here. Because stateCounter has no initializer of
        // its own, the value set in this block is not reset when its declaration is reached.
        stateCounter = 1;
        // This must stay ahead of the decodeString call further down, because decodeString mixes
        // key into every output char; until this runs, key holds the default 0L. Static
        // initializers execute in textual order, so an initializer added to the key declaration
        // would run after this whole block and overwrite the value set here.
        initKey();

        // Each put below calls the EmvTag constructor as EmvTag(id, name, a String, list of int
        // ids, Source, list of TagUsage). The id passed first repeats the map key, so the record
        // findTag returns carries the same id it was looked up by; keep the two equal when adding
        // entries.
        tagsById = new HashMap<>();
        // Every TERMINAL-sourced entry in the table, like this one, passes Collections.emptyList()
        // for the id list; only CARD entries name other ids there. Every entry in the block
        // includes TagUsage.GENERAL among its usages.
        tagsById.put(0x9F01, new EmvTag(0x9F01, "Acquirer Identifier", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // The usage triple GENERAL, TRANSACTION_PARAMS and DATA_EXCHANGE recurs among TERMINAL
        // entries, for example 0x9F02, 0x9F03, 0x9F21, 0x5F2A, 0x9A, 0x9C and the
        // 0xFF8102/0xFF8103 pair.
        tagsById.put(0x9F02, new EmvTag(0x9F02, "Amount, Authorized (Numeric)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F03, new EmvTag(0x9F03, "Amount, Other (Numeric)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        // The id list holds plain ints, not references, so it may name entries that are put later
        // in the block; 0x70 and 0x77 are added further down. Every id that appears in any of
        // these lists is itself a key of tagsById.
        tagsById.put(0x9F07, new EmvTag(0x9F07, "Application Usage Control", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F08, new EmvTag(0x9F08, "Application Version Number (Card)", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F09, new EmvTag(0x9F09, "Application Version Number (Reader)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // The two-byte id 0xBF0C is listed under 0xA5 here. In turn, 0xBF0C is named in the id
        // lists of 0x9F4D, 0x9F5D, 0x9F5E and 0x9F6E, so these references can chain several levels
        // deep: 0x9F4D leads to 0xBF0C, which leads to 0xA5, which leads to 0x6F.
        tagsById.put(0xBF0C, new EmvTag(0xBF0C, "File Control Information Issuer Discretionary Data", "", Arrays.asList(0xA5), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F0D, new EmvTag(0x9F0D, "Issuer Action Code - Default", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F0E, new EmvTag(0x9F0E, "Issuer Action Code - Denial", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F0F, new EmvTag(0x9F0F, "Issuer Action Code - Online", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F10, new EmvTag(0x9F10, "Issuer Application Data", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F11, new EmvTag(0x9F11, "Issuer Code Table Index", "", Arrays.asList(0xA5), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F12, new EmvTag(0x9F12, "Application Preferred Name", "", Arrays.asList(0xA5), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F15, new EmvTag(0x9F15, "Merchant Category Code", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F16, new EmvTag(0x9F16, "Merchant Identifier", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F1A, new EmvTag(0x9F1A, "Terminal Country Code", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F1C, new EmvTag(0x9F1C, "Terminal Identification", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F1D, new EmvTag(0x9F1D, "Terminal Risk Management Data", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F1E, new EmvTag(0x9F1E, "Interface Device Serial Number", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F1F, new EmvTag(0x9F1F, "Track 1 Discretionary Data", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F20, new EmvTag(0x9F20, "Track 2 Discretionary Data", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F21, new EmvTag(0x9F21, "Transaction Time", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        // The table is not in numeric order, so 0x5F24 and 0x9F24 sit side by side. Placement in
        // this block has no effect on lookups, since HashMap.get finds an entry by its key alone.
        tagsById.put(0x5F24, new EmvTag(0x5F24, "Application Expiration Date", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F24, new EmvTag(0x9F24, "Payment Account Reference", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x5F25, new EmvTag(0x5F25, "Application Effective Date", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F26, new EmvTag(0x9F26, "Application Cryptogram", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F27, new EmvTag(0x9F27, "Cryptogram Information Data", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x5F28, new EmvTag(0x5F28, "Issuer Country Code", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x5F2A, new EmvTag(0x5F2A, "Transaction Currency Code", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x5F2D, new EmvTag(0x5F2D, "Language Preference", "", Arrays.asList(0xA5), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x5F30, new EmvTag(0x5F30, "Service Code", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F32, new EmvTag(0x9F32, "Issuer Public Key Exponent", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F33, new EmvTag(0x9F33, "Terminal Capabilities", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F34, new EmvTag(0x9F34, "CVM Results", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x5F34, new EmvTag(0x5F34, "Application PAN Sequence Number", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F35, new EmvTag(0x9F35, "Terminal Type", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x5F36, new EmvTag(0x5F36, "Transaction Currency Exponent", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F36, new EmvTag(0x9F36, "Application Transaction Counter", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F37, new EmvTag(0x9F37, "Unpredictable Number", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F38, new EmvTag(0x9F38, "PDOL", "", Arrays.asList(0xA5), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F40, new EmvTag(0x9F40, "Additional Terminal Capabilities", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F42, new EmvTag(0x9F42, "Application Currency Code", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F44, new EmvTag(0x9F44, "Application Currency Exponent", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F46, new EmvTag(0x9F46, "ICC Public Key Certificate", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F47, new EmvTag(0x9F47, "ICC Public Key Exponent", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F48, new EmvTag(0x9F48, "ICC Public Key Remainder", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F4A, new EmvTag(0x9F4A, "Static Data Authentication Tag List", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF4B, new EmvTag(0xDF4B, "POS Cardholder Interaction Information", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F4B, new EmvTag(0x9F4B, "Signed Dynamic Application Data", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F4C, new EmvTag(0x9F4C, "ICC Dynamic Number", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        // 0x9F4D, 0x9F5D and 0x9F5E list only the two-byte id 0xBF0C, which shows that the id
        // lists hold ids of any byte length, not just one-byte values.
        tagsById.put(0x9F4D, new EmvTag(0x9F4D, "Log Entry", "", Arrays.asList(0xBF0C), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F4E, new EmvTag(0x9F4E, "Merchant Name and Location", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x50, new EmvTag(0x50, "Application Label", "", Arrays.asList(0xA5, 0x61), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F50, new EmvTag(0x9F50, "Offline Accumulator Balance", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F53, new EmvTag(0x9F53, "Transaction Category Code", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F54, new EmvTag(0x9F54, "", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        // This entry lists 0x70 alone, as do 0x9F5B, 0x9F62 to 0x9F67, 0x9F69 and 0x9F6B. Most
        // other card entries list the 0x70/0x77 pair or 0x77 alone.
        tagsById.put(0x56, new EmvTag(0x56, "Track 1 Data", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x5F57, new EmvTag(0x5F57, "Account Type", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x57, new EmvTag(0x57, "Track 2 Equivalent Data", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x5A, new EmvTag(0x5A, "Application PAN", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F5B, new EmvTag(0x9F5B, "DSDOL", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F5C, new EmvTag(0x9F5C, "DS Requested Operator ID", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F5D, new EmvTag(0x9F5D, "Application Capabilities Information", "", Arrays.asList(0xBF0C), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F5E, new EmvTag(0x9F5E, "", "", Arrays.asList(0xBF0C), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F5F, new EmvTag(0x9F5F, "DS Slot Availability", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F60, new EmvTag(0x9F60, "CVC3 (Track1)", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF60, new EmvTag(0xDF60, "DS Input (Card)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F61, new EmvTag(0x9F61, "CVC3 (Track2)", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF61, new EmvTag(0xDF61, "DS Digest H", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F62, new EmvTag(0x9F62, "", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF62, new EmvTag(0xDF62, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F63, new EmvTag(0x9F63, "PUNATC(Track1)", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF63, new EmvTag(0xDF63, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F64, new EmvTag(0x9F64, "NATC(Track1)", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F65, new EmvTag(0x9F65, "", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F66, new EmvTag(0x9F66, "PUNATC(Track2)", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F67, new EmvTag(0x9F67, "NATC(Track2)", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F69, new EmvTag(0x9F69, "UDOL", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F6A, new EmvTag(0x9F6A, "Unpredictable Number (Numeric)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F6B, new EmvTag(0x9F6B, "Track 2 Data", "", Arrays.asList(0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F6D, new EmvTag(0x9F6D, "Mag-stripe Application Version Number (Reader)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // This is the only entry naming three ids; the id lists elsewhere in the table hold zero,
        // one or two.
        tagsById.put(0x9F6E, new EmvTag(0x9F6E, "Third Party Data", "", Arrays.asList(0xBF0C, 0x61, 0x70), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        // 0x6F, 0x70, 0x77 and 0x80 are card entries with an empty id list. 0x6F is itself named
        // by 0x84 and 0xA5, so any chain of listed ids that passes through 0xA5 ends here.
        tagsById.put(0x6F, new EmvTag(0x6F, "File Control Information Template", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F6F, new EmvTag(0x9F6F, "DS Slot Management Control", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        // The ten entries 0x9F70 through 0x9F79 are the only ones carrying all four usage values.
        // They list CARD_RESPONSE before GENERAL, the reverse of the order used by other card
        // entries.
        tagsById.put(0x9F70, new EmvTag(0x9F70, "Protected Data Envelope 1", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x70, new EmvTag(0x70, "READ RECORD Response Message Template", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F71, new EmvTag(0x9F71, "Protected Data Envelope 2", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F72, new EmvTag(0x9F72, "Protected Data Envelope 3", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F73, new EmvTag(0x9F73, "Protected Data Envelope 4", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F74, new EmvTag(0x9F74, "Protected Data Envelope 5", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F75, new EmvTag(0x9F75, "Unprotected Data Envelope 1", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F76, new EmvTag(0x9F76, "Unprotected Data Envelope 2", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x77, new EmvTag(0x77, "Response Message Template Format 2", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F77, new EmvTag(0x9F77, "Unprotected Data Envelope 3", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F78, new EmvTag(0x9F78, "Unprotected Data Envelope 4", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F79, new EmvTag(0x9F79, "Unprotected Data Envelope 5", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.CARD_RESPONSE, EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F7C, new EmvTag(0x9F7C, "Merchant Custom Data", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9F7D, new EmvTag(0x9F7D, "DS Summary 1", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9F7E, new EmvTag(0x9F7E, "Mobile Support Indicator", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F7F, new EmvTag(0x9F7F, "DS Unpredictable Number", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x80, new EmvTag(0x80, "Response Message Template Format 1", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x82, new EmvTag(0x82, "Application Interchange Profile", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x84, new EmvTag(0x84, "DF Name", "", Arrays.asList(0x6F), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x87, new EmvTag(0x87, "Application Priority Indicator", "", Arrays.asList(0xA5, 0x61), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x8C, new EmvTag(0x8C, "CDOL1", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x8E, new EmvTag(0x8E, "", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x8F, new EmvTag(0x8F, "CA Public Key Index (Card)", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x90, new EmvTag(0x90, "Issuer Public Key Certificate", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x92, new EmvTag(0x92, "Issuer Public Key Remainder", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x94, new EmvTag(0x94, "Application File Locator", "", Arrays.asList(0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x95, new EmvTag(0x95, "Terminal Verification Results", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x9F19, new EmvTag(0x9F19, "Token Requestor ID", "", Arrays.asList(0x70, 0x77), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0x9A, new EmvTag(0x9A, "Transaction Date", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0x9C, new EmvTag(0x9C, "Transaction Type", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        // 0xA5 names 0x6F. The entries that list 0xA5 (0x9F11, 0x9F12, 0x5F2D, 0x9F38, 0xBF0C,
        // 0x50 and 0x87) therefore sit two levels below 0x6F.
        tagsById.put(0xA5, new EmvTag(0xA5, "File Control Information Proprietary Template", "", Arrays.asList(0x6F), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        // Three-byte ids start here and are packed the same big-endian way. For example, DF 81 1F
        // becomes 0xDF811F, which is 223*65536 + 129*256 + 31 = 14647583, still well below
        // Integer.MAX_VALUE and therefore positive.
        tagsById.put(0xDF811F, new EmvTag(0xDF811F, "Security Capability", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF811E, new EmvTag(0xDF811E, "Mag-stripe CVM Capability - CVM Required", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF811B, new EmvTag(0xDF811B, "Kernel Configuration", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF811A, new EmvTag(0xDF811A, "Default UDOL", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8119, new EmvTag(0xDF8119, "CVM Capability - No CVM Required", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8118, new EmvTag(0xDF8118, "CVM Capability - CVM Required", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8117, new EmvTag(0xDF8117, "Card Data Input Capability", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8116, new EmvTag(0xDF8116, "User Interface Request Data", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8115, new EmvTag(0xDF8115, "Error Indication", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8114, new EmvTag(0xDF8114, "Reference Control Parameter", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8112, new EmvTag(0xDF8112, "Tags To Read", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0xDF8111, new EmvTag(0xDF8111, "PDOL Related Data", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8110, new EmvTag(0xDF8110, "Proceed To First Write Flag", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0xDF810F, new EmvTag(0xDF810F, "Pre-Gen AC Put Data Status", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF810E, new EmvTag(0xDF810E, "Post-Gen AC Put Data Status", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF810D, new EmvTag(0xDF810D, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF810C, new EmvTag(0xDF810C, "Kernel ID", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF810B, new EmvTag(0xDF810B, "DS Summary Status", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF810A, new EmvTag(0xDF810A, "DS ODS Info For Reader", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0xDF8109, new EmvTag(0xDF8109, "DS Input (Term)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0xDF8108, new EmvTag(0xDF8108, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0xDF8307, new EmvTag(0xDF8307, "RRP Counter", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8107, new EmvTag(0xDF8107, "CDOL1 Related Data", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8106, new EmvTag(0xDF8106, "Data Needed", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8306, new EmvTag(0xDF8306, "Measured Relay Resistance Processing Time", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // 0xDF8302 to 0xDF8305 are CARD entries with CARD_RESPONSE but, like every entry in this
        // stretch, have an empty id list. Their neighbours 0xDF8301, 0xDF8306 and 0xDF8307 are
        // TERMINAL.
        tagsById.put(0xDF8305, new EmvTag(0xDF8305, "Device Estimated Transmission Time For Relay Resistance R-APDU", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF8304, new EmvTag(0xDF8304, "Max Time For Processing Relay Resistance APDU", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF8303, new EmvTag(0xDF8303, "Min Time For Processing Relay Resistance APDU", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF8302, new EmvTag(0xDF8302, "Device Relay Resistance Entropy", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        // 0xDF8101 and 0xDF8102 are the only CARD entries among the DF81xx ids; every other DF81xx
        // entry is TERMINAL.
        tagsById.put(0xDF8102, new EmvTag(0xDF8102, "DS Summary 3", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF8301, new EmvTag(0xDF8301, "Terminal Relay Resistance Entropy", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8101, new EmvTag(0xDF8101, "DS Summary 2", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.CARD_RESPONSE)));
        tagsById.put(0xDF8137, new EmvTag(0xDF8137, "Relay Resistance Transmission Time Mismatch Threshold", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8136, new EmvTag(0xDF8136, "Relay Resistance Accuracy Threshold", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8135, new EmvTag(0xDF8135, "Terminal Expected Transmission Time For Relay Resistance R-APDU", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8134, new EmvTag(0xDF8134, "Terminal Expected Transmission Time For Relay Resistance C-APDU", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8133, new EmvTag(0xDF8133, "Maximum Relay Resistance Grace Period", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8132, new EmvTag(0xDF8132, "Minimum Relay Resistance Grace Period", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8131, new EmvTag(0xDF8131, "Phone Message Table", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8130, new EmvTag(0xDF8130, "Hold Time Value", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF812D, new EmvTag(0xDF812D, "Message Hold Time", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF812C, new EmvTag(0xDF812C, "Mag-stripe CVM Capability - No CVM Required", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF812B, new EmvTag(0xDF812B, "DD Card (Track2)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF812A, new EmvTag(0xDF812A, "DD Card (Track1)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8129, new EmvTag(0xDF8129, "Outcome Parameter Set", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8128, new EmvTag(0xDF8128, "IDS Status", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8127, new EmvTag(0xDF8127, "Time Out Value", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8126, new EmvTag(0xDF8126, "Reader CVM Required Limit", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // The FF81xx ids (0xFF8102 to 0xFF8106) are the largest positive keys. The maximum is
        // 0xFF8106 = 255*65536 + 129*256 + 6 = 16744710, so no negative id below can equal any
        // positive key.
        tagsById.put(0xFF8106, new EmvTag(0xFF8106, "Discretionary Data", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8125, new EmvTag(0xDF8125, "Reader Contactless Transaction Limit (On-device CVM)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xFF8105, new EmvTag(0xFF8105, "Data Record", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8124, new EmvTag(0xDF8124, "Reader Contactless Transaction Limit (No On-device CVM)", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xFF8104, new EmvTag(0xFF8104, "Data To Send", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8123, new EmvTag(0xDF8123, "Reader Contactless Floor Limit", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xFF8103, new EmvTag(0xFF8103, "Tags To Write After Gen AC", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0xDF8122, new EmvTag(0xDF8122, "Terminal Action Code - Online", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xFF8102, new EmvTag(0xFF8102, "Tags To Write Before Gen AC", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS, EmvTag.TagUsage.DATA_EXCHANGE)));
        tagsById.put(0xDF8121, new EmvTag(0xDF8121, "Terminal Action Code - Denial", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0xDF8120, new EmvTag(0xDF8120, "Terminal Action Code - Default", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));

        // Negative keys start here. In 32-bit two's complement, -16777215 is 0xFF000001, and the
        // run climbs by one per entry up to -16777187 (0xFF00001D), 29 ids with none skipped.
        // Their top byte is 0xFF, while every positive key above fits in three bytes, so the two
        // ranges cannot collide in tagsById.
        tagsById.put(-16777215, new EmvTag(-16777215, "BRAND_IDENTIFIER", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777214, new EmvTag(-16777214, "READER_CONTACTLESS_TRANSACTION_LIMIT", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777213, new EmvTag(-16777213, "RELAY_RESISTANCE_SUPPORTED", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // 0x83, 0x9F0A, 0x4F and 0x61 are ordinary positive ids placed among the negative run.
        // Like the negative entries around them, they are TERMINAL with GENERAL as their only
        // usage.
        tagsById.put(0x83, new EmvTag(0x83, "GPO_TEMPLATE", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777212, new EmvTag(-16777212, "MAGSTRIPE_SUPPORTED", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777211, new EmvTag(-16777211, "CDCVM_SUPPORTED", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // This is the only negative id with Source.CARD, and the only CARD entry anywhere in the
        // table whose usages omit CARD_RESPONSE.
        tagsById.put(-16777210, new EmvTag(-16777210, "SELECT_FIRST", "", Collections.emptyList(), EmvTag.Source.CARD, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777209, new EmvTag(-16777209, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777208, new EmvTag(-16777208, "DIRECTORY_NAME", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // getMinimumFlingVelocity is a static ViewConfiguration method returning an int. Shifting
        // it right by 16 gives 0 for any value from 0 to 65535, in which case step is exactly
        // 41221. The result becomes the per-index multiplier inside decodeString.
        int step = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 41221;
        // This one-slot array serves as an out parameter: decodeString returns void and writes its
        // result into slot 0, so the array needs at least one element.
        Object[] decoded = new Object[1];
        // This runs after initKey, so key is already set. decodeString holds DecodeState.lock for
        // the whole of its character loop.
        decodeString("", step, decoded);
        // The cast relies on decodeString storing a String in slot 0, which it does on every
        // normal return. intern() returns the pooled canonical instance for that character
        // sequence.
        String decodedName = ((String) decoded[0]).intern();
        // This is the only entry whose name is computed rather than written as a literal, and the
        // only one whose usages are exactly GENERAL and TRANSACTION_PARAMS.
        tagsById.put(-16777207, new EmvTag(-16777207, decodedName, "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL, EmvTag.TagUsage.TRANSACTION_PARAMS)));
        tagsById.put(0x9F0A, new EmvTag(0x9F0A, "APP_SELECTION_REGISTERED_PROPRIETARY_DATA", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777206, new EmvTag(-16777206, "TASK_STATUS", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777205, new EmvTag(-16777205, "POWER_ON_RESPONSE", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777204, new EmvTag(-16777204, "AC_TYPE", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777203, new EmvTag(-16777203, "ACTIVE_AFL", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777202, new EmvTag(-16777202, "TERMINAL_PROVIDED_DATA", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(0x4F, new EmvTag(0x4F, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777201, new EmvTag(-16777201, "ACTIVE_TAG", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777200, new EmvTag(-16777200, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777199, new EmvTag(-16777199, "NEXT_CMD", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777198, new EmvTag(-16777198, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777197, new EmvTag(-16777197, "ODA_STATUS", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777196, new EmvTag(-16777196, "PDOL_VALUES", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777195, new EmvTag(-16777195, "STATIC_DATA_TO_BE_AUTHENTICATED", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777194, new EmvTag(-16777194, "TAGS_TO_READ_YET", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777193, new EmvTag(-16777193, "TAGS_TO_WRITE_YET_AFTER_GEN_AC", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777192, new EmvTag(-16777192, "TAGS_TO_WRITE_YET_BEFORE_GEN_AC", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777191, new EmvTag(-16777191, "", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777190, new EmvTag(-16777190, "RECORD_NUMBER", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777189, new EmvTag(-16777189, "RANDOM_NUMBER", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777188, new EmvTag(-16777188, "IS_ISSUER_CERT_REVOKED", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        tagsById.put(-16777187, new EmvTag(-16777187, "IS_CA_PUBLIC_KEY_PRESENT", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));
        // 0x61 is added last, yet it already appears in the id lists of 0x50, 0x87 and 0x9F6E.
        // Since those lists store ints, the order of the puts does not matter. It is TERMINAL with
        // no list of its own.
        tagsById.put(0x61, new EmvTag(0x61, "DIRECTORY_ENTRY", "", Collections.emptyList(), EmvTag.Source.TERMINAL, Arrays.asList(EmvTag.TagUsage.GENERAL)));

        // opaque-predicate counters; the branch never fires at class load
        int state = EmvTagTable.stateValue + 25;
        // stateValue is read through the class name on the line above because Java forbids reading
        // a static field by simple name in an initializer that precedes its declaration. At this
        // point stateValue still holds its default 0, so state is 25 and stateCounter becomes 25.
        stateCounter = state % 128;
        if (state % 2 == 0) {
            throw null;
        }
    }

    /**
     * The private constructor keeps the class from being instantiated, so callers reach the table
     * only through the static findTag.
     */
    private EmvTagTable() {
    }

    /**
     * Returns the record stored for tag, or null when the id has no entry. The int argument is
     * autoboxed to Integer for HashMap.get, so callers must pass the packed value, such as 0x9F02
     * for the tag bytes 9F 02, or one of the negative ids. The returned EmvTag is the same
     * instance held in the map, so every caller shares it.
     */
    public static EmvTag findTag(int tag) {
        int mod2 = 2 % 2;
        // Every call rewrites both stateValue and stateCounter, and % 128 keeps each within
        // 0..127. With stateCounter at 25 after class load, the first call sets stateValue to 90
        // and then stateCounter to 145 % 128 = 17; the second call gives 82 and then 9.
        int state = stateCounter + 65;
        stateValue = state % 128;
        boolean flip = state % 2 == 0;
        // HashMap.get returns null for any id that the static block did not put, and no default
        // record is substituted before the value is returned.
        EmvTag emvTag = tagsById.get(tag);
        int next = stateValue + 55;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            mod2 = 45 / 0;
        }
        return emvTag;
    }

    // XOR-decodes an obfuscated string and stores it in result[0]
    private static void decodeString(String encoded, int currState, Object[] result) {
        // If encoded is null, chars stays null and chars.length a few lines down throws
        // NullPointerException, so callers must pass a non-null string. The only call shown passes
        // a literal.
        char[] chars = (encoded != null) ? encoded.toCharArray() : null;
        String decodedResult;
        // The step and loop index live in DecodeState's static fields rather than in locals, so
        // the whole loop runs under DecodeState.lock. Without the lock, two threads decoding at
        // once could overwrite each other's index or step partway through the loop.
        synchronized (DecodeState.lock) {
            DecodeState.step = currState;
            // The output has exactly the input length, with one char out for each char in.
            char[] decodedChars = new char[chars.length];
            DecodeState.index = 0;
            while (DecodeState.index < chars.length) {
                // For index i the char is the low 16 bits of chars[i] ^ (i * step) ^ key. The
                // expression widens to long because key is a long, and the (char) cast keeps only
                // its lowest 16 bits. At i = 0 the middle term is 0, so only key's low bits apply;
                // at i = 2 with step 41221, the product 82442 contributes its low 16 bits, 16906.
                // Int overflow of i * step leaves those low bits unchanged, and applying the same
                // step and key again restores the input.
                decodedChars[DecodeState.index] = (char) (chars[DecodeState.index] ^ (DecodeState.index * DecodeState.step) ^ key);
                DecodeState.index++;
            }
            // The String is built while the lock is still held, and new String copies the chars,
            // so decodedChars is not referenced once the method returns.
            decodedResult = new String(decodedChars);
        }
        // This store sits outside the synchronized block because result belongs to the caller and
        // is not part of DecodeState. result needs at least one slot, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        result[0] = decodedResult;
    }

    /**
     * initKey is package-private and is called from the static block before decodeString. Calling
     * it again only writes the same constant into key.
     */
    static void initKey() {
        key = -7181432231926524575L;
    }

    /**
     * key has no initializer, so the value set by initKey during the static block persists. In
     * this class it is read only inside decodeString, where it feeds every char produced.
     */
    private static long key;
    /**
     * stateValue keeps its default 0 until the findTag calls begin; the static block only reads
     * it, in the counter step at its end. Each findTag call then rewrites it, and % 128 keeps it
     * within 0..127.
     */
    private static int stateValue;
    /**
     * stateCounter is set to 1 at the start of the static block and to 25 at its end, then
     * rewritten by each findTag call. Like stateValue, it stays within 0..127.
     */
    private static int stateCounter;
}
