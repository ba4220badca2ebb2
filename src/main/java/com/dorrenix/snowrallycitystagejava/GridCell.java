package com.dorrenix.snowrallycitystagejava;

// ════════════════════════════════════════════════════════════
//  Grid cell
// ════════════════════════════════════════════════════════════

class GridCell
{
    // Column & row
    public int column;
    /**
     * Plain column/row pair; fields are public and mutable.
     */
    public int row;

    // Constructor
    public GridCell(int column2, int row2)
    {
        column = column2;
        row = row2;
    }
}
