/*
 * Runs the program end to end as a separate JVM on puzzle files and checks its exit code and
 * standard output. solve starts the child from the running JVM's java.home with Surefire's test
 * class path, puts the stubs directory first on PATH, and returns the exit code with the lines
 * printed. puzzleFile writes a temporary puzzle: the fixed header, a size line, then the grid
 * rows. cells turns the "|" rows of either input or output into numbers. One test solves a bundled
 * 9x9 puzzle and validates the grid, and the other expects exit 20 with no output for two
 * unsolvable 4x4 puzzles.
 */
package sat

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

class MainTest {
    /**
     * Lines written ahead of the "puzzle size" line in every generated puzzle file.
     */
    private val header = listOf("experiment: generator (Time: 0.001419 s)", "number of tasks: 1", "task: 1")

    // Runs Main as its own process (it calls System.exit), with the glucose stand-in first on PATH.
    private fun solve(puzzle: File): Pair<Int, List<String>> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // sat.MainKt is the class Kotlin generates for a top-level main in Main.kt, and the
        // Surefire class path lets the child JVM load it.
        val builder = ProcessBuilder(java, "-cp", System.getProperty("surefire.test.class.path"), "sat.MainKt", puzzle.path)
        builder.environment()["PATH"] = File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH")
        val process = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // All output is read before waitFor, so the child can't stall on a full output pipe while
        // the test waits for it to exit.
        val output = process.inputStream.bufferedReader().readLines()
        return process.waitFor() to output
    }

    private fun puzzleFile(size: String, vararg rows: String) = File.createTempFile("puzzle", ".txt").apply {
        deleteOnExit()
        writeText((header + "puzzle size: $size" + rows).joinToString("\n"))
    }

    /**
     * Rows are the lines starting with "|". Bars are removed and the cells split on runs of
     * spaces, and a cell that isn't a number becomes null, e.g. "| 1 _ | 1 _ |" gives [1, null, 1,
     * null].
     */
    private fun cells(lines: List<String>) = lines.filter { it.startsWith("|") }
        .map { it.replace("|", "").trim().split(Regex(" +")).map { cell -> cell.toIntOrNull() } }

    @Test
    fun `solves a bundled puzzle and prints it in the format it read`() {
        val puzzle = File("src/main/resources/sudokus/table9-1.txt")
        val (exitCode, output) = solve(puzzle)

        assertEquals(10, exitCode)
        assertEquals(puzzle.readLines().take(4), output.take(4))
        val givens = cells(puzzle.readLines())
        // The !! fails the test if any printed cell is not a number, so the output grid must be
        // completely filled.
        val grid = cells(output).map { row -> row.map { it!! } }
        assertEquals(9, grid.size)
        // Each given must keep its value at the same row y and column x.
        givens.forEachIndexed { y, row -> row.forEachIndexed { x, given -> if (given != null) assertEquals(given, grid[y][x]) } }
        // The 27 units are 9 rows, 9 columns and 9 boxes. Cell i of box b sits at row b / 3 * 3 +
        // i / 3 and column b % 3 * 3 + i % 3, e.g. b = 5, i = 7 gives row 5, column 7.
        val units = grid + (0..8).map { x -> grid.map { it[x] } } +
            (0..8).map { b -> (0..8).map { i -> grid[b / 3 * 3 + i / 3][b % 3 * 3 + i % 3] } }
        units.forEach { assertEquals((1..9).toSet(), it.toSet()) }
    }

    @Test
    fun `exits 20 and prints nothing when the puzzle has no solution`() {
        // Two 1s are given in the first row, so the givens already conflict.
        val equalGivensInARow = puzzleFile("2x2", "+-----+-----+", "| 1 _ | 1 _ |", "| _ _ | _ _ |", "+-----+-----+",
            "| _ _ | _ _ |", "| _ _ | _ _ |", "+-----+-----+")
        // Row 1 holds 1 and 2 and column 3 holds 3 and 4, so cell (3, 1) has no value left.
        val foundOnlyBySolver = puzzleFile("2x2", "+-----+-----+", "| 1 2 | _ _ |", "| _ _ | 3 _ |", "+-----+-----+",
            "| _ _ | 4 _ |", "| _ _ | _ _ |", "+-----+-----+")

        assertEquals(20 to emptyList<String>(), solve(equalGivensInARow))
        assertEquals(20 to emptyList<String>(), solve(foundOnlyBySolver))
    }
}
