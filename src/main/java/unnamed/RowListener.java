package unnamed;

public interface RowListener {
    void onRow(Font2 font, int row);
}
