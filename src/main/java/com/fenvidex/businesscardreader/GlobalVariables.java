package com.fenvidex.businesscardreader;

/** State shared by the screens and tasks of one run of the app. */
public class GlobalVariables {

    /** The build's release number, as the maker's server knows it. */
    public static String version = "152";

    /** A developer switch, off in this build: the scan opens the edit screen without a recognition. */
    public static boolean testMode = false;

    public static boolean needDestroyApk = false;
    public static boolean needScanAgain = false;
    public static boolean bShowGDPRDlg = false;
    public static boolean bGoogleAccSelectShow = false;
    public static int countAccessWithoutSync = 0;
    public static int countRecgnToday = 0;
    public static long lastTimeSyncSucc = 0;
    /** Index of the banner shown last; the next resume shows the one after it. */
    public static int lastReklamaShowItem = -1;
    /** The ABBYY application name the last recognition used. */
    public static String lastAbbyApp = "";
    /** Extra corporate-key information from the maker's server. */
    public static String keyInfo = "";

    public static String amoCrmCustomField = "";
    public static int bitrix24FolderIdNumber = -1;
    public static boolean isHubspotOwnerIdRequest = false;

    /** A CRM, or a logged account, of the lists in the account screens. */
    public static class CrmInfo {
        public int id;
        public String name;
        /** crm.lead for a CRM, log.logged for an account. */
        public int flag;

        public CrmInfo(int id, String name, int flag) {
            this.id = id;
            this.name = name;
            this.flag = flag;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
