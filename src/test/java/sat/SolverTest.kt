/*
 * Checks the DIMACS CNF that Solver writes for a block size of 2, a 4x4 grid. encode converts
 * givens with Solver.fillToInt, runs Solver into an in-memory stream and returns the non-blank
 * lines.
 */
package sat

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class SolverTest {
    // Encodes a 4x4 puzzle whose first row holds 1, 2 and 3, and returns the DIMACS lines.
    private fun encode(): List<String> {
        val cells = listOf(Triple(1, 1, 1), Triple(2, 1, 2), Triple(3, 1, 3))
            .map { (x, y, a) -> Solver.fillToInt(2, x, y, a) }.toMutableSet()
        val out = ByteArrayOutputStream()
        Solver(2, cells, PrintStream(out)).main()
        return out.toString().lines().filter { it.isNotBlank() }
    }

    @Test
    fun `header counts every clause line written`() {
        val lines = encode()

        // 64 variables are 4 columns times 4 rows times 4 values, and every line after the header
        // must be a clause it counts.
        assertEquals("p cnf 64 ${lines.size - 1}", lines.first())
    }

    @Test
    fun `a cell left with one candidate comes out as a unit clause`() {
        // Row 1 holds 1, 2 and 3, so cell (4, 1) can only be 4.
        assertTrue("${Solver.fillToInt(2, 4, 1, 4)} 0" in encode())
    }
}
