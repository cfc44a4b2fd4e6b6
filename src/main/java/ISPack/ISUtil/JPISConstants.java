/*
 * Holds shared numeric and string constants; a class picks them up unqualified by implementing the
 * interface, as JPISErrorLog does when it compares its ErrType argument against the JP_IS_ERR_*
 * codes to choose a message format.
 */
package ISPack.ISUtil;

/**
 * This interface contains all the string constants.
 */
public interface JPISConstants
{
	public final static  int SITE_ADD_SIZE=50;
    public final static  int SITE_NAME_SIZE=35;
    /**
     * Each byte size allows four bytes per character, so 35 characters give 140 bytes.
     */
    public final static  int SITE_NAME_BYTE_SIZE=4 * SITE_NAME_SIZE;
    public final static  int VOL_NAME_SIZE=35;
    public final static  int VOL_NAME_BYTE_SIZE=4 * VOL_NAME_SIZE;
    public final static  int BLOCK_PATH_SIZE=36;
    public final static  int BLOCK_PATH_BYTE_SIZE=4 * BLOCK_PATH_SIZE;
    public final static  int SMS_LABEL_SIZE=32;
    public final static  int SMS_LABEL_BYTE_SIZE=4 * SMS_LABEL_SIZE;

    /**
     * JPISErrorLog treats any error type other than 1, 2, 3, 5 or 6 as a DOS error, because DOS is
     * its final else branch.
     */
    public final static  int JP_IS_ERR_SMS = 1;
	public final static  int JP_IS_ERR_SERVER = 2;
	public final static  int JP_IS_ERR_GENERAL = 3;
	public final static  int JP_IS_ERR_DOS = 4;
	public final static  int JP_IS_ERR_JTS = 5;
	public final static  int JP_IS_ERR_WARN = 6;

	/**
	 * Success values are not uniform: JP_IS_SUCCESS is 1 while the others are 0, so each result
	 * must be compared against its own constant.
	 */
	public final static  int JP_SP_SUCCESS=0;
	public final static  int SMS_SUCCESS=0;
	public final static  int SUCCESS = 0;
	public final static  int JP_IS_SUCCESS = 1;
	public final static  int FAIL = -1;

	public final static  int RECOVER_DOC_3_0=965;
	public final static  int RECOVER_DOC=8;
	public final static  int RECOVER_DOCDB=952;
	public final static  String DOCUMENT_TAG="ISDOC";
	public final static  String VERSION3_5="3.5";
	public final static  String VERSION3_0="3.0";
	public final static  String VERSION2_0="2.0";
	public final static  String VERSION4_0="4.0";
	/**
	 * Refers to VERSION4_0, so its value is "4.0".
	 */
	public final static  String CURRENT_VERSION=VERSION4_0;
	public final static  int RECOVER_SITE_SIZE=89;
	public final static  int RECOVER_SITE_BYTE_SIZE=194;
	public final static  int RECOVER_VOLBLOCK=433;
	public final static  int RECOVER_VOLBLOCK_3_0=112;
    public final static  int   TAGSIZE=5;
	/**
	 * Both limits equal 634880 bytes, which is 620 × 1024.
	 */
	public final static  int MaxWriteSize=634880;
	public final static  int SMSMaxReadSize=634880;

	public final static  int DB_MAX_STR_SIZE=255;
	public final static  int MAX_VOLBLOCK_SIZE=2048;
    public final static  int USER_INDEX_SIZE=20;
    /**
	 * Variables defining Process Type
	 * to be used in Process Id
	 * in IS/PS/SI database
	 */
	public final static  short REPLICATION_PROCESS	= 1;
	public final static  short COMPACTION_PROCESS	= 2;
	public final static  short MOVE_PROCESS			= 3;
	public final static  short TIME_BASED_MIGRATION_PROCESS	= 4;

	public final static  short REGISTER_WEB=1;
	public final static  short GET_WEB=2;
	public final static  short CHANGE_WEB=3;

	/* IS log will write into this directory */
	public final static  String ISLog_DIR = "ISLogs";
	public final static  String EMPTY_STRING="";

	public final static  String MIGRATION_REPORT_TYPE="MGRN";
}
