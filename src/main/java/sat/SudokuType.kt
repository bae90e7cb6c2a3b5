package sat

/**
 * Selects the sudoku source: random online, random bundled, or bundled by index.
 */
sealed class SudokuType {
    object RandomOnline : SudokuType()

    object RandomOffline : SudokuType()

    class IndexedOffline(val index: Int) : SudokuType()
}
