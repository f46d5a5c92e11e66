/*
 * Holds four package-private integer result codes, 2800 through 2803.
 */
package JaldaTix;

public class ResultCodes
{
  static final int RESULT_CODE_2800 = 2800;
  static final int RESULT_CODE_2801 = 2801;
  static final int RESULT_CODE_2802 = 2802;
  static final int RESULT_CODE_2803 = 2803;
}
