/* Stand-in for the vendor storage-server client library (NSMS), which cannot be had: its open-mode constants. The code
   uses int literals only (high word: 1 create new, 2 create always, 3 open existing; other values open or create). */
package NSMS;

public interface SMSfOpenMode
{
}
