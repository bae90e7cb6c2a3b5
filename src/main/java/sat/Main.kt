/*
 * Solves a sudoku by piping a SAT encoding to an external solver process and printing the solved
 * grid. main starts the solver (glucose with fixed flags unless a second argument names another
 * command). It reads the header lines and the given cells from the file named by the first
 * argument and hands the cells to Solver, which writes to the process's standard input. Once that
 * input is closed, the solver's output is scanned for its status and model, and printSudoku draws
 * the model as a bordered grid.
 */
package sat

import java.io.File
import java.io.PrintStream
import kotlin.math.abs

fun main(args: Array<String>) {
    val satSolver = args.getOrNull(1) ?: "glucose"

    val command =
        if (satSolver == "glucose") arrayOf(satSolver, "-model", "-no-pre", "-verb=0") else arrayOf(satSolver)

    val process = Runtime.getRuntime().exec(command)

    val lines = File(args[0]).readLines()

    val experimentLine = lines.firstOrNull { it.matches(Regex("experiment: (.+)")) } ?: TODO()
    val experimentTitle = Regex("experiment: (.+)").find(experimentLine)?.groups?.get(1)?.value ?: TODO()

    val numberOfTasksLine = lines.firstOrNull { it.matches(Regex("number of tasks: ([0-9]+)")) } ?: TODO()
    val numberOfTasksValue = Regex("number of tasks: ([0-9]+)").find(numberOfTasksLine)?.groups?.get(1)?.value ?: TODO()
    val numberOfTasks = numberOfTasksValue.toInt()

    val taskLine = lines.firstOrNull { it.matches(Regex("task: ([0-9]+)")) } ?: TODO()
    val taskValue = Regex("task: ([0-9]+)").find(taskLine)?.groups?.get(1)?.value ?: TODO()
    val taskId = taskValue.toInt()

    val puzzleSizeLine = lines.firstOrNull { it.matches(Regex("puzzle size: ([0-9]+)x[0-9]+")) } ?: TODO()
    val puzzleSize = Regex("puzzle size: ([0-9]+)x[0-9]+").find(puzzleSizeLine)?.groups?.get(1)?.value ?: TODO()
    val n = puzzleSize.toInt()

    val sudoku = mutableListOf<Triple<Int, Int, Int>>()
    // Grid rows begin at the first line starting with "+". Border lines are skipped and pipes
    // removed. Tokens that are not integers become null, so empty cells still advance the column
    // index j, while numbers yield 1-based (column, row, value) triples.
    lines.dropWhile { !it.startsWith("+") }
        .filter { line -> line.isNotBlank() && !line.startsWith("+") }
        .map { it.replace("|", "") }
        .map { it.split(" +".toRegex()).filter { it.isNotBlank() }.map { it.toIntOrNull() } }
        .forEachIndexed { i, list ->
            list.forEachIndexed { j, cellValue ->
                if (cellValue != null) {
                    sudoku += (Triple(j + 1, i + 1, cellValue))
                }
            }
        }

    val satPrintStream = PrintStream(process.outputStream)

    val nanoTime = System.nanoTime()

    val prefilledCells = sudoku.map { Solver.fillToInt(n, it.first, it.second, it.third) }.toMutableSet()
    Solver(n, prefilledCells, satPrintStream, false, false).main()

    System.gc()
    val time = System.nanoTime() - nanoTime

    @Suppress("UNUSED_VALUE") var result: Boolean? = null

    // Closing standard input ends the solver's input so it can finish and print its answer.
    process.outputStream.close()

    process.inputStream.reader().forEachLine { line ->
        if (line.startsWith("s")) {
            result = when (line.removePrefix("s ")) {
                "UNSATISFIABLE" -> false
                "SATISFIABLE" -> true
                else -> TODO()
            }
        }
        if (result == true && line.startsWith("v ")) {
            println(experimentLine)
            println(numberOfTasksLine)
            println(taskLine)
            println(puzzleSizeLine)

            val solution = line.removePrefix("v ").split(" ").map { it.toInt() }

            // The last literal on a DIMACS v line is the terminating 0, which is dropped before
            // decoding.
            printSudoku(solution.dropLast(1), n)
            System.exit(10)
        } else if (result == false) {
            // Exit status follows the usual SAT convention: 10 for satisfiable, 20 for
            // unsatisfiable.
            System.exit(20)
        }
    }
}

fun printSudoku(data: List<Int>, n: Int) {
    // decode each positive variable number into ((x, y), value)
    val cells: List<Pair<Pair<Int, Int>, Int>> = data.filter { it > 0 }
        .map {
            val n2 = n * n
            val n4 = n2 * n2
            // For n = 3 (n2 = 9, n4 = 81), variable 100 gives a = 99/81+1 = 2, b = 18/9+1 = 3, c =
            // 0+1 = 1, that is column 2, row 3, value 1.
            val a = (abs(it) - 1) / n4 + 1
            val b = (abs(it) - 1) % n4 / n2 + 1
            val c = (abs(it) - 1) % n2 + 1

            Pair(a to b, c)
        }

    // Digit count of the largest value n*n: 1 for n = 3, 2 for n = 4.
    val maxLengthOfNumber = Math.log10((n * n).toDouble()).toInt() + 1
    // Cells are grouped into rows by y, and each row is ordered by x and split into n boxes of n
    // values. A separator line is printed before every n-th row and after the last row.
    cells.sortedBy { it.first.second }
        .chunked(n * n)
        .map { it.sortedBy { it.first.first }.map { it.second }.chunked(n) }
        .forEachIndexed { index, list ->
            if (index % n == 0) println(("+" + "-".repeat((1 + maxLengthOfNumber) * n + 1)).repeat(n) + "+")
            println(
                '|' + list.joinToString("|") { ' ' + it.joinToString(" ") { it.toString().padStart(maxLengthOfNumber, ' ') } + ' ' } + '|'
            )
            if (index == n * n - 1) println(("+" + "-".repeat((1 + maxLengthOfNumber) * n + 1)).repeat(n) + "+")
        }
}
