/*
 * Turns an n²×n² Sudoku with n×n blocks into a CNF formula in DIMACS form and writes it to
 * satPrintStream. main records the given cells, derives negated literals from them, then builds
 * block, line, column and cell clauses in that order, because each definedness pass narrows the
 * candidate sets left by the one before. Uniqueness clauses that known literals already settle
 * become unit facts or are dropped, and a presolve pass adds cells whose value the candidate sets
 * force. All known literals live in one mutable set, trueLiterals, which is written out as unit
 * clauses ahead of the other clauses.
 */
package sat

import java.io.PrintStream
import java.util.Vector
import kotlin.math.absoluteValue
import kotlin.system.exitProcess

/**
 * n is the block side, so the grid has n² lines and columns and values run 1..n²; literals use the
 * intOf encoding, and a negative literal means the cell does not hold that value.
 */
class Solver(
    val n: Int,
    val prefilledCells: MutableSet<Int>,
    val satPrintStream: PrintStream,
    val debug: Boolean = false,
    val printSudokus: Boolean = false,
) {

    /**
     * Refers to the same set object as prefilledCells, so every literal added during solving also
     * appears there; it ends up holding both positive facts and negated ones.
     */
    val trueLiterals = prefilledCells

    /**
     * The argument is only the initial capacity, n⁶ being the variable count; the vector starts
     * empty.
     */
    val clauses = Vector<IntArray>(n * n * n * n * n * n)

    /**
     * Incremented only by addClause, so it stays equal to clauses.size.
     */
    var numberOfClauses = 0

    val n2 = n * n

    val n4 = n2 * n2

    //contains all values in a block for each block
    val blockValues = Array(n) { Array(n) { mutableSetOf<Int>() } }

    //contains all values in a line for each line
    val lineValues = Array(n2) { mutableSetOf<Int>() }

    //contains all values in a column for each column
    val columnValues = Array(n2) { mutableSetOf<Int>() }

    /**
     * Given value per cell, indexed [x-1][y-1]; 0 marks an empty cell, which cellDefinedness
     * relies on to skip given cells.
     */
    val cellValues = Array(n2) { Array(n2) { 0 } }

    /**
     * Candidate sets, each stage a subset of the one before: values missing from the cell's block,
     * then also from its line, then from its column. The passes must run in that order because
     * each definedness pass reads the set filled by the previous one.
     */
    var cellPossibleValuesInBlocks = Array(n * n) { Array(n * n) { mutableSetOf<Int>() } }

    var cellPossibleValuesInBlocksAndLines = Array(n * n) { Array(n * n) { mutableSetOf<Int>() } }

    var cellPossibleValuesInBlocksAndLinesAndColumns = Array(n * n) { Array(n * n) { mutableSetOf<Int>() } }

    /**
     * Final candidate set read by presolveSudoku; only empty cells get entries, so given cells are
     * never taken as singles.
     */
    var cellPossibleValuesInBlocksAndLinesAndColumnsAndCells = Array(n * n) { Array(n * n) { mutableSetOf<Int>() } }

    fun main() {

        // printSudoku shows only positive literals, so only the given cells appear.
        if (printSudokus) printSudoku(prefilledCells.toList())

        // Lines are indexed by y and columns by x, matching how lineDefinedness and
        // columnDefinedness read these sets.
        for (literal in prefilledCells) {
            val x = getX(literal)
            val y = getY(literal)
            val a = getA(literal)
            blockValues[(x - 1) / n][(y - 1) / n].add(a)
            lineValues[y - 1].add(a)
            columnValues[x - 1].add(a)
            cellValues[x - 1][y - 1] = a
        }
        // Expands the given cells into negated literals so the uniqueness passes can settle pairs
        // against them instead of emitting clauses.
        printTime("generate false literals") { generateFalseLiterals() }
        // Block, line, column, cell is the required order: each definedness call intersects the
        // candidate set built by the call before it.
        printTime("constraints") {
            printTime("block") {
                blockDefinedness()
                blockUniqueness()
            }
            printTime("line") {
                lineDefinedness()
                lineUniqueness()
            }
            printTime("column") {
                columnDefinedness()
                columnUniqueness()
            }
            printTime("cell") {
                cellDefinedness()
                cellUniqueness()
            }
        }
        // Runs after the constraint passes because it needs the finished candidate sets.
        printTime("presolve") { presolveSudoku() }

        if (debug) println("number of clauses: $numberOfClauses")

        // Runs again so literals found by presolve are expanded too; the set absorbs repeats of
        // the earlier expansion.
        printTime("generate false literals") { generateFalseLiterals() }

        // Highest value intOf can return, e.g. 729 for n = 3.
        val vars = n * n * n * n * n * n

        // Writes the DIMACS header line; the clause count includes the known literals' unit clauses.
        satPrintStream.println("p cnf $vars ${clauses.size + trueLiterals.size}")

        // Each known literal, positive or negated, becomes a one-literal clause.
        for (trueLiteral in trueLiterals) {
            satPrintStream.println("$trueLiteral 0")
        }
        for (clause in clauses) {
            satPrintStream.println(clause.joinToString(" ") + " 0")
        }
    }

    /**
     * Adds to trueLiterals a cell with exactly one candidate, and, for each value, a cell that is
     * its only candidate within a block, a column or a line. It is a single pass; the candidate
     * sets are not narrowed by what it finds.
     */
    private fun presolveSudoku() {
        val cellValuesCanOnlyBeIn = Array(n * n) { Array(n * n) { mutableSetOf<Int>() } }

        for (x in 1..n2) {
            for (y in 1..n2) {
                val numbers = cellPossibleValuesInBlocksAndLinesAndColumnsAndCells[x - 1][y - 1]
                if (numbers.size == 1) {
                    trueLiterals.add(intOf(x, y, numbers.first()))
                }
            }
        }

        for (a in 1..n2) {

            //iterate over the blocks

            for (bx in 1..n) {
                for (by in 1..n) {

                    // count stops at 2 by breaking out of both loops, so only "exactly one" is
                    // told apart; 0 means the value is already placed in the block or nowhere
                    // possible.
                    var count = 0
                    var currX = 0
                    var currY = 0

                    // Maps block offsets to grid coordinates, e.g. n = 3, bx = 2, by = 3, x = 1, y
                    // = 2 gives cell (4, 8).
                    outer@ for (x in 1..n) {
                        for (y in 1..n) {
                            if (cellPossibleValuesInBlocksAndLinesAndColumnsAndCells[(bx - 1) * n + x - 1][(by - 1) * n + y - 1].contains(a)) {
                                if (count < 1) {
                                    currX = (bx - 1) * n + x
                                    currY = (by - 1) * n + y
                                    count++
                                } else {
                                    count++
                                    break@outer
                                }
                            }
                        }
                    }
                    if (count == 1) {
                        cellValuesCanOnlyBeIn[currX - 1][currY - 1].add(a)
                        trueLiterals.add(intOf(currX, currY, a))
                    }
                }
            }

            //iterate over the columns and lines combined

            for (x in 1..n2) {
                // One pass over y checks two units at once: cell (x, y) lies in column x and cell
                // (y, x) in line x, so the line's position is stored with coordinates swapped.
                var countForColumn = 0
                var currXForColumn = 0
                var currYForColumn = 0
                var countForLine = 0
                var currXForLine = 0
                var currYForLine = 0

                inner@ for (y in 1..n2) {
                    if (cellPossibleValuesInBlocksAndLinesAndColumnsAndCells[x - 1][y - 1].contains(a)) {
                        if (countForColumn < 1) {
                            currXForColumn = x; currYForColumn = y; countForColumn++
                        } else {
                            countForColumn++
                        }
                    }
                    if (cellPossibleValuesInBlocksAndLinesAndColumnsAndCells[y - 1][x - 1].contains(a)) {
                        if (countForLine < 1) {
                            currXForLine = y; currYForLine = x; countForLine++
                        } else {
                            countForLine++
                        }
                    }
                    // Stops early once neither unit can still have a single candidate.
                    if (countForColumn > 1 && countForLine > 1) break@inner
                }
                if (countForColumn == 1) {
                    cellValuesCanOnlyBeIn[currXForColumn - 1][currYForColumn - 1].add(a)
                    trueLiterals.add(intOf(currXForColumn, currYForColumn, a))
                }
                if (countForLine == 1) {
                    cellValuesCanOnlyBeIn[currXForLine - 1][currYForLine - 1].add(a)
                    trueLiterals.add(intOf(currXForLine, currYForLine, a))
                }
            }
        }
    }

    /**
     * For each positive known literal, adds the negation of every literal it excludes: other
     * values in the same cell, and the same value elsewhere in its line, its column and its block.
     * Negative literals are skipped. Results are gathered in newTrueLiterals and merged after the
     * loop, since adding to trueLiterals while iterating it would change the set under its
     * iterator.
     */
    private fun generateFalseLiterals() {
        val newTrueLiterals = mutableSetOf<Int>()
        for (literal in trueLiterals) {
            for (i in 1..(n * n)) {

                if (literal >= 0) {
                    if (i != getA(literal))
                        newTrueLiterals.add(
                            -intOf(
                                getX(literal),
                                getY(literal),
                                i
                            )
                        )

                    if (i != getX(literal))
                        newTrueLiterals.add(
                            -intOf(
                                i,
                                getY(literal),
                                getA(literal)
                            )
                        )

                    if (i != getY(literal))
                        newTrueLiterals.add(
                            -intOf(
                                getX(literal),
                                i,
                                getA(literal)
                            )
                        )

                    // x and y are the zero-based offsets of the literal's block and i walks its n²
                    // cells; e.g. n = 3, cell (5, 7): offsets 3 and 6, i = 1 gives (4, 7), i = 2
                    // gives (5, 7), i = 9 gives (6, 9).
                    val x = (getX(literal) - 1) / n * n
                    val y = (getY(literal) - 1) / n * n
                    val xx = (i - 1) % n + 1
                    val yy = (i - 1) / n + 1

                    // Skips the literal's own cell, which the first check already covers for other
                    // values.
                    if (x + xx != getX(literal) || y + yy != getY(literal))
                        newTrueLiterals.add(
                            -intOf(
                                x + xx,
                                y + yy,
                                getA(literal)
                            )
                        )
                }
            }
        }
        trueLiterals.addAll(newTrueLiterals)
    }

    /**
     * Right-aligns s to the digit count of n², e.g. width 2 for n = 4 so 9 and 16 line up.
     */
    fun padLeft(s: String): String {
        val len = (n * n).toString().length
        return String.format("%1\$" + len + "s", s)
    }

    /**
     * Draws the grid to standard output from positive literals only; cells without one print
     * blank, and a later literal for the same cell overwrites an earlier one.
     */
    fun printSudoku(data: List<Int>) {
        val map = mutableMapOf<Pair<Int, Int>, Int>()
        data.filter { it > 0 }.forEach { map[Pair(getX(it), getY(it))] = getA(it) }

        // As wide as the widest value; with the dash on each side it matches a cell's space, value
        // and space.
        var basisLine = ""
        for (i in 1..(n * n).toString().length) {
            basisLine += "─"
        }

        // Border glyphs for the top, inner separator and bottom, each as left end, block junction
        // and right end.
        val lines = arrayOf(arrayOf("┌", "┬", "┐"), arrayOf("├", "┼", "┤"), arrayOf("└", "┴", "┘"))

        for (y in 1..(n * n)) {
            // A horizontal border is drawn before the first line of each block row; only the first
            // uses the top glyphs.
            val h = if (y == 1) 0 else 1
            if ((y - 1) % n == 0) {
                print(lines[h][0])

                for (x in 1..(n * n)) {
                    print("─" + basisLine + "─")
                    // Junctions go only between blocks, not after the last column.
                    if (x % n == 0 && x < n * n) print(lines[h][1])
                }
                println(lines[h][2])
            }
            for (x in 1..(n * n)) {
                if ((x - 1) % n == 0) print("│")
                print(" ")

                print(padLeft(map[Pair(x, y)]?.toString() ?: " "))

                print(" ")
            }
            println("│")
        }

        print(lines[2][0])
        for (x in 1..(n * n)) {
            print("─" + basisLine + "─")
            if (x % n == 0 && x < n * n) print(lines[2][1])
        }
        println(lines[2][2])
    }

    // encodes "cell (x, y) holds value a" as a positive SAT variable
    private fun intOf(x: Int, y: Int, a: Int) = (x - 1) * n4 + (y - 1) * n2 + (a - 1) + 1

    /**
     * For each value a block lacks, adds the clause that some block cell holds it and marks it as
     * a candidate of every cell there; blocks already holding the value get neither, which keeps
     * it out of their cells' candidates.
     */
    private fun blockDefinedness() {
        for (a in 1..n * n) {
            for (bx in 1..n) {
                for (by in 1..n) {
                    if (a !in blockValues[bx - 1][by - 1]) {
                        val clause = IntArray(n * n)
                        var index = 0
                        for (x in 1..n) {
                            for (y in 1..n) {
                                clause[index++] = intOf((bx - 1) * n + x, (by - 1) * n + y, a)
                                cellPossibleValuesInBlocks[(bx - 1) * n + x - 1][(by - 1) * n + y - 1].add(a)
                            }
                        }
                        addClause(clause)
                    }
                }
            }
        }
    }

    /**
     * getX, getY and getA invert intOf and accept negated literals through absoluteValue; e.g.
     * with n = 3, 83 gives x = 2, y = 1, a = 2.
     */
    private fun getX(literal: Int) = (literal.absoluteValue - 1) / n4 + 1

    private fun getY(literal: Int) = ((literal.absoluteValue - 1) % n4) / n2 + 1

    private fun getA(literal: Int) = (literal.absoluteValue - 1) % n2 + 1

    /**
     * For each value and block, pairs each in-block offset (x, y) with every offset (x2, y2) where
     * x2 ≥ x and y2 ≥ y, skipping the cell itself, and hands each pair to addUniquenessClause.
     */
    private fun blockUniqueness() {
        for (a in 1..n * n) {
            for (bx in 1..n) {
                for (by in 1..n) {
                    for (x in 1..n) {
                        for (y in 1..n) {
                            for (x2 in x..n) {
                                for (y2 in y..n) {
                                    if (!(x == x2 && y == y2)) {
                                        val lit = intOf(
                                            (bx - 1) * n + x,
                                            (by - 1) * n + y,
                                            a
                                        )
                                        val otherLit = intOf(
                                            (bx - 1) * n + x2,
                                            (by - 1) * n + y2,
                                            a
                                        )
                                        addUniquenessClause(lit, otherLit)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Encodes "not both" using what trueLiterals already holds: if one side is known true the
     * other is recorded as false instead of a clause; if either side is already known false
     * nothing is needed; otherwise the binary clause is added. Literals recorded here are seen by
     * every later pair.
     */
    private fun addUniquenessClause(
        lit: Int,
        otherLit: Int
    ) {
        if (trueLiterals.contains(lit)) {
            if (trueLiterals.contains(otherLit)) {
                // both literals are forced true: the puzzle is unsatisfiable
                exitProcess(20)
            } else {
                trueLiterals.add(-otherLit)
            }
        } else if (trueLiterals.contains(otherLit)) {
            trueLiterals.add(-lit)
        } else if (!(trueLiterals.contains(-lit) || trueLiterals.contains(-otherLit))) {
            addClause(intArrayOf(-lit, -otherLit))
        }
    }

    /**
     * Every clause goes through here so the count stays in step with the vector.
     */
    private fun addClause(clause: IntArray) {
        clauses.addElement(clause)
        numberOfClauses++
    }

    /**
     * A line is a fixed y. Only lines lacking the value get a clause, so the new candidate set is
     * the block set minus values already in the line.
     */
    private fun lineDefinedness() {
        for (a in 1..n * n) {
            for (y in 1..n * n) {
                if (a !in lineValues[y - 1]) {
                    val clause = IntArray(n * n)
                    var index = 0
                    for (x in 1..n * n) {
                        clause[index++] = intOf(x, y, a)

                        if (a in cellPossibleValuesInBlocks[x - 1][y - 1]) {
                            cellPossibleValuesInBlocksAndLines[x - 1][y - 1].add(a)
                        }
                    }
                    addClause(clause)
                }
            }
        }
    }

    /**
     * x1 < x2 visits each pair of cells in a line once.
     */
    private fun lineUniqueness() {
        for (a in 1..n * n) {
            for (y in 1..n * n) {
                for (x1 in 1..n * n - 1) {
                    for (x2 in x1 + 1..n * n) {
                        val lit = intOf(x1, y, a)
                        val otherLit = intOf(x2, y, a)
                        addUniquenessClause(lit, otherLit)
                    }
                }
            }
        }
    }

    /**
     * Same as lineDefinedness with x fixed, narrowing the block-and-line candidates by the
     * column's given values.
     */
    private fun columnDefinedness() {
        for (a in 1..n * n) {
            for (x in 1..n * n) {
                if (a !in columnValues[x - 1]) {
                    val clause = IntArray(n * n)
                    var index = 0
                    for (y in 1..n * n) {
                        clause[index++] = intOf(x, y, a)

                        if (a in cellPossibleValuesInBlocksAndLines[x - 1][y - 1]) {
                            cellPossibleValuesInBlocksAndLinesAndColumns[x - 1][y - 1].add(a)
                        }
                    }
                    addClause(clause)
                }
            }
        }
    }

    /**
     * y1 < y2 visits each pair of cells in a column once.
     */
    private fun columnUniqueness() {
        for (a in 1..n * n) {
            for (x in 1..n * n) {
                for (y1 in 1..n * n - 1) {
                    for (y2 in y1 + 1..n * n) {
                        val lit = intOf(x, y1, a)
                        val otherLit = intOf(x, y2, a)
                        addUniquenessClause(lit, otherLit)
                    }
                }
            }
        }
    }

    /**
     * Only empty cells get an "at least one value" clause, since given cells are covered by their
     * unit clauses; this also fills the final candidate sets.
     */
    private fun cellDefinedness() {
        for (x in 1..n2) {
            for (y in 1..n2) {
                if (cellValues[x - 1][y - 1] == 0) {
                    val clause = IntArray(n * n)
                    var index = 0
                    for (a in 1..n * n) {
                        clause[index++] = intOf(x, y, a)

                        if (a in cellPossibleValuesInBlocksAndLinesAndColumns[x - 1][y - 1]) {
                            cellPossibleValuesInBlocksAndLinesAndColumnsAndCells[x - 1][y - 1].add(a)
                        }
                    }
                    addClause(clause)
                }
            }
        }
    }

    /**
     * Covers every cell, given ones included, so a given value turns each other value of that cell
     * into a negated fact.
     */
    private fun cellUniqueness() {
        for (x in 1..n2) {
            for (y in 1..n2) {
                for (a1 in 1..n * n - 1) {
                    for (a2 in a1 + 1..n * n) {
                        val lit = intOf(x, y, a1)
                        val otherLit = intOf(x, y, a2)
                        addUniquenessClause(lit, otherLit)
                    }
                }
            }
        }
    }

    /**
     * Always runs block, but prints the elapsed wall-clock time only when shouldBePrinted, which
     * defaults to debug; nested calls report both inner and outer totals.
     */
    fun printTime(message: String, shouldBePrinted: Boolean = debug, block: () -> Unit) {
        val start = System.currentTimeMillis()

        block()

        val diff = System.currentTimeMillis() - start

        if (shouldBePrinted) println("$message: $diff ms")
    }

    companion object {
        /**
         * Same encoding as intOf for an explicit n, usable without an instance; e.g. fillToInt(2,
         * 4, 4, 4) = 48 + 12 + 3 + 1 = 64, the highest variable for n = 2.
         */
        fun fillToInt(n: Int, x: Int, y: Int, a: Int) = (x - 1) * n * n * n * n + (y - 1) * n * n + (a - 1) + 1
    }
}
