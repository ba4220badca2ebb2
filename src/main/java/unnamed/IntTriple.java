package unnamed;

/**
 * Three int fields with no behaviour of their own.
 */
final class IntTriple {
    int channel0;
    int channel1;
    int channel2;
}
