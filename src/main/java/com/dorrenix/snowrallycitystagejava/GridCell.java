package com.dorrenix.snowrallycitystagejava;

// ════════════════════════════════════════════════════════════
//  Grid cell
// ════════════════════════════════════════════════════════════

class GridCell
{
    // Row & column
    public int row;
    /**
     * Plain row/column pair; fields are public and mutable.
     */
    public int column;

    // Constructor
    public GridCell(int row, int column)
    {
        this.row = row;
        this.column = column;
    }
}
