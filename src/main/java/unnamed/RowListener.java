/*
 * Single-method callback that is handed a Bitmap2 and a row number.
 */
package unnamed;

public interface RowListener {
    void onRow(Bitmap2 font, int row);
}
