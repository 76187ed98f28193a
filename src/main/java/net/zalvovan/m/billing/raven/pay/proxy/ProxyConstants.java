package net.zalvovan.m.billing.raven.pay.proxy;

/**
 * The query keys are the parameter names that appear in the links, so renaming one breaks links
 * built by callers. Mode flags are set on TransactionData to record which proxy started the
 * transaction.
 */
public class ProxyConstants {
    /**
     * Tid prefixes are single characters, one per flow: '5' for the refund (fraud) view and '6'
     * for the deep-link remain retry.
     */
    public static final char PAY_TID_PREFIX__REFUND = '5';
    public static final char PAY_TID_PREFIX__DEEPLINK = '6';
    public static final String PAY_PLATFORM_CODE__NM = "zalvovan";

    /**
     * The constant DEEPLINK_PREFIX__IAP_SCHEME.
     */
    public static final String DEEPLINK_PREFIX__IAP_SCHEME = "nmiap";

    /**
     * The constant DEEPLINK_PREFIX__NM_SCHEME.
     */
    public static final String DEEPLINK_PREFIX__NM_SCHEME = "nm";

    /**
     * The constant MODE_FLAG__DEEPLINK. "DL"
     */
    public static final String MODE_FLAG__DEEPLINK = "DL";

    /**
     * The constant MODE_FLAG__FRAUD. "FR"
     */
    public static final String MODE_FLAG__FRAUD = "FR";

    /**
     * The constant MODE_FLAG__NORMAL. "NM"
     */
    public static final String MODE_FLAG__NORMAL = "NM";

    /**
     * The constant DEEPLINK_SEGMENT__SKULIST.
     */
    public static final String DEEPLINK_SEGMENT__SKULIST = "skulist";


    /**
     * The constant DEEPLINK_SEGMENT__PURCHASE.
     */
    public static final String DEEPLINK_SEGMENT__PURCHASE = "purchase";

    /**
     * The constant DEEPLINK_QSTR__STORE_TYPE.
     */
    public static final String DEEPLINK_QSTR__STORE_TYPE = "storeType";

    /**
     * The constant DEEPLINK_QSTR__GAME_CD.
     */
    public static final String DEEPLINK_QSTR__GAME_CD = "gameCode";

    /**
     * The constant DEEPLINK_QSTR__STORED_KEY.
     */
    public static final String DEEPLINK_QSTR__STORED_KEY = "storedKey";

    /**
     * The constant DEEPLINK_QSTR__PID.
     */
    public static final String DEEPLINK_QSTR__PID = "playerId";

    /**
     * The constant DEEPLINK_QSTR__WID.
     */
    public static final String DEEPLINK_QSTR__WID = "worldId";

    /**
     * The constant DEEPLINK_QSTR__MODE_FLAG.
     */
    public static final String DEEPLINK_QSTR__MODE_FLAG = "modeFlag";

    /**
     * The constant DEEPLINK_QSTR__CB_URI.
     */
    public static final String DEEPLINK_QSTR__CB_URI = "callbackUri";

    /**
     * The constant DEEPLINK_QSTR__ITEM_ID.
     */
    public static final String DEEPLINK_QSTR__ITEM_ID = "productCode";

    /**
     * The constant DEEPLINK_QSTR__RESERVED.
     */
    public static final String DEEPLINK_QSTR__RESERVED = "reserved";

    /**
     * The constant DEEPLINK_QSTR__RESULT.
     */
    public static final String DEEPLINK_QSTR__RESULT = "resultCode";

    /**
     * The constant DEEPLINK_QSTR__RESULT_MSG.
     */
    public static final String DEEPLINK_QSTR__RESULT_MSG = "resultMsg";

    /**
     * The constant DEEPLINK_QSTR__DISP_AMOUNT.
     */
    public static final String DEEPLINK_QSTR__DISP_AMOUNT = "dispAmount";

    /**
     * The constant FRAUD_FRONT_HOME__REL.
     */
    public static final String FRAUD_FRONT_HOME__REL = "https://refund-front.example/refund/main";

    /**
     * The constant FRAUD_FRONT_HOME__DEV.
     */
    public static final String FRAUD_FRONT_HOME__DEV = "https://dev.refund-front.example/refund/main";
}
