/*
 * Loads sudoku clues as lists of (column, row, value) triples, both coordinates 1-based, from a
 * web page's grid table, from bundled text resources or from a text block on standard input.
 * withSize picks the online or offline loader by SudokuType, while fromStdIn also returns the
 * block size read from a header line. Both text parsers share the same steps: skip lines until the
 * first border, strip '|' separators, split on spaces and keep only cells that parse as integers,
 * so any other token marks an empty cell.
 */
package sat

import org.jsoup.Jsoup
import org.reflections.Reflections
import org.reflections.scanners.ResourcesScanner
import java.util.regex.Pattern

object SudokuGetter {
    /**
     * The offline loaders look for resources named after size * size, so size 3 reads files named
     * table9.
     */
    fun withSize(size: Int, type: SudokuType = SudokuType.RandomOffline) =
        when (type) {
            is SudokuType.RandomOnline -> getSudokuOnline(size)
            is SudokuType.RandomOffline -> getSudokuOffline(size)
            is SudokuType.IndexedOffline -> getSudokuOffline(size, type.index)
        }

    /**
     * Reads standard input to its end before parsing; each header line must match its regex as a
     * whole line, so extra text on that line makes it unfound.
     */
    fun fromStdIn(): Pair<Int, List<Triple<Int, Int, Int>>> {
        val lines = System.`in`.bufferedReader().readLines()

        val experimentRegex = Regex("experiment: (.+)")
        val experimentLine = lines.firstOrNull { it.matches(experimentRegex) } ?: TODO()
        val experimentTitle = experimentRegex.find(experimentLine)?.groups?.get(1)?.value ?: TODO()

        val numberOfTasksRegex = Regex("number of tasks: ([0-9]+)")
        val numberOfTasksLine = lines.firstOrNull { it.matches(numberOfTasksRegex) } ?: TODO()
        val numberOfTasks = numberOfTasksRegex.find(numberOfTasksLine)?.groups?.get(1)?.value?.toInt()
            ?: TODO()

        val taskRegex = Regex("task: ([0-9]+)")
        val taskLine = lines.firstOrNull { it.matches(taskRegex) } ?: TODO()
        val taskNr = taskRegex.find(taskLine)?.groups?.get(1)?.value?.toInt() ?: TODO()

        // Only the first number is captured: "puzzle size: 3x3" yields "3".
        val puzzleSizeRegex = Regex("puzzle size: ([0-9]+)x[0-9]+")
        val puzzleSizeLine = lines.firstOrNull { it.matches(puzzleSizeRegex) } ?: TODO()
        val puzzleSize = puzzleSizeRegex.find(puzzleSizeLine)?.groups?.get(1)?.value ?: TODO()
        // The header gives the block size n, as Main reads it: "3x3" is a 9x9 grid.
        val n = puzzleSize.toInt()

        var sudoku = listOf<Triple<Int, Int, Int>>()
        // The grid starts at the first border line beginning with '+'
        lines
            .dropWhile { !it.startsWith("+") }
            .filter { !it.isBlank() && !it.startsWith("+") }
            .map { it.replace("|", "") }
            .map {
                // Example: "| 5 . 3 |" becomes " 5 . 3 ", splits to ["", "5", ".", "3", ""], then
                // to [5, null, 3]; the null keeps 3 in column 3.
                it.split(Regex(" +"))
                    .filter { cell -> !cell.isBlank() }
                    .map { cell -> cell.toIntOrNull() }
            }
            .forEachIndexed { y, row ->
                row.forEachIndexed { x, cellValue ->
                    if (cellValue != null)
                        // y counts only the kept grid lines, so border lines do not shift row
                        // numbers.
                        sudoku = sudoku + Triple(first = x + 1, second = y + 1, third = cellValue)
                }
            }
        return n to sudoku
    }

    private fun getSudokuOnline(size: Int): List<Triple<Int, Int, Int>> {
        if (size !in (2..9)) throw IllegalArgumentException("Size $size out of range!")

        val url = "http://www.menneske.no/sudoku/$size/"
        val doc = Jsoup.connect(url).get()

        var sudoku = listOf<Triple<Int, Int, Int>>()

        // Each child of the table body is a row and each of its children a cell; cells whose text
        // is not an integer are skipped.
        val table = doc.select("div.grid table tbody").first().children()
        table.forEachIndexed { y, row ->
            row.children().forEachIndexed { x, element ->
                val s = element.text()
                s.trim().toIntOrNull()?.also {
                    sudoku = sudoku + Triple(first = x + 1, second = y + 1, third = it)
                }
            }
        }

        return sudoku
    }

    // Indices of the bundled sudoku resources for the given size
    private fun getOfflineIndices(size: Int) =
        Reflections("sudokus", ResourcesScanner())
            .getResources(Pattern.compile("table${size * size}-.+"))
            .mapNotNull {
                // Strips the folder prefix with either slash and the ".txt" suffix:
                // "sudokus/table9-12.txt" gives 12; a remainder that is not an integer is dropped.
                it.replace(Regex("(sudokus([/\\\\])table${size * size}-)|(\\.txt)"), "").toIntOrNull()
            }.sorted()

    /**
     * By default the index is drawn at random from the bundled ones; random() throws if no
     * resource exists for this size.
     */
    private fun getSudokuOffline(size: Int, index: Int = getOfflineIndices(size).random()): List<Triple<Int, Int, Int>> {
        val name = "sudokus/table${size * size}-$index.txt"
        println("Load '$name'.")

        var sudoku = listOf<Triple<Int, Int, Int>>()

        val lines = javaClass.classLoader.getResourceAsStream(name).bufferedReader().readLines()
        // The grid starts at the first border line beginning with '+'
        lines
            .dropWhile { !it.startsWith("+") }
            .filter { !it.isBlank() && !it.startsWith("+") }
            .map { it.replace("|", "") }
            .map {
                it.split(Regex(" +"))
                    .filter { cell -> !cell.isBlank() }
                    .map { cell -> cell.toIntOrNull() }
            }
            .forEachIndexed { y, row ->
                row.forEachIndexed { x, cellValue ->
                    if (cellValue != null)
                        sudoku = sudoku + Triple(first = x + 1, second = y + 1, third = cellValue)
                }
            }
        return sudoku
    }
}
