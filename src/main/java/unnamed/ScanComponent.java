package unnamed;

/**
 * One component of a JPEG scan header: its component id and its DC and AC Huffman table ids.
 */
final class ScanComponent {
    int componentId;
    int dcTable;
    /**
     * In the JPEG scan header both table ids share one byte.
     */
    int acTable;
}
