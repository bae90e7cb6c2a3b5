/*
 * Exercises the ways SudokuGetter supplies givens as (x, y, value) triples: bundled files chosen
 * by index or at random, a puzzle page fetched over HTTP, and standard input. withStdIn swaps
 * System.in for a test string and restores it even when the block throws. The online test runs
 * stubs/PuzzleSite.java as a child process, reads its port from the first line it prints, and
 * sends HTTP through it with the JVM proxy properties. It clears those properties and stops the
 * child afterwards.
 */
package sat

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class SudokuGetterTest {
    private val table9 = File("src/main/resources/sudokus/table9-1.txt")

    private fun <T> withStdIn(text: String, block: () -> T): T {
        val stdIn = System.`in`
        System.setIn(text.byteInputStream())
        try {
            return block()
        } finally {
            System.setIn(stdIn)
        }
    }

    @Test
    fun `bundled puzzles load by index, at random, and not for a size without files`() {
        val first = SudokuGetter.withSize(3, SudokuType.IndexedOffline(1))

        // The bundled puzzle at index 1 has 21 givens.
        assertEquals(21, first.size)
        // Givens come row by row and, within a row, from left to right.
        assertEquals(listOf(Triple(4, 1, 5), Triple(3, 2, 3), Triple(6, 2, 9)), first.take(3))
        assertEquals(Triple(9, 9, 1), first.last())
        // With no index the pick is random, so the result only has to match one of the puzzles at
        // index 1 or 2.
        assertTrue(SudokuGetter.withSize(3) in listOf(first, SudokuGetter.withSize(3, SudokuType.IndexedOffline(2))))
        // There are no bundled puzzles for block size 5.
        assertThrows<NoSuchElementException> { SudokuGetter.withSize(5) }
    }

    @Test
    fun `online puzzle comes from the site through the proxy`() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val site = ProcessBuilder(java, "stubs/PuzzleSite.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            // The site prints "Listening on port N" first, and the text after the last space is
            // the port.
            val port = site.inputStream.bufferedReader().readLine().substringAfterLast(' ')
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", port)

            val givens = SudokuGetter.withSize(3, SudokuType.RandomOnline)

            assertTrue(givens.isNotEmpty())
            // Each triple's x, y and value must lie in 1..9.
            givens.forEach { assertTrue(it.toList().all { value -> value in 1..9 }, "$it") }
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
            site.destroy()
        }
    }

    @Test
    fun `online size out of range throws before any request`() {
        // No site is running here, so this passes only if the size check runs before any request
        // is made.
        assertThrows<IllegalArgumentException> { SudokuGetter.withSize(10, SudokuType.RandomOnline) }
    }

    @Test
    fun `standard input gives the block size and the givens`() {
        // The block size comes from the text itself, and 3 means a 9x9 grid.
        val (n, givens) = withStdIn(table9.readText()) { SudokuGetter.fromStdIn() }

        assertEquals(3, n)
        assertEquals(SudokuGetter.withSize(3, SudokuType.IndexedOffline(1)), givens)
        // The same text without its "task:" line is rejected with NotImplementedError.
        assertThrows<NotImplementedError> {
            withStdIn(table9.readLines().filter { !it.startsWith("task:") }.joinToString("\n")) { SudokuGetter.fromStdIn() }
        }
    }
}
