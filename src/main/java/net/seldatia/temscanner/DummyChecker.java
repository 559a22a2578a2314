/*
 * Fixed-rule TicketChecker: codes under six characters fail as invalid syntax, a "5" as the sixth
 * character means duplicate scan, and anything else passes with one sample scan.
 */
package net.seldatia.temscanner;

public class DummyChecker implements TicketChecker {
    @Override
    public Result Check(String code) {
        if (code.length() < 6) {
            return new Result(code, Result.INVALID_SYNTAX, "This is not a ticket code");
        } else if (code.substring(5, 6).equals("5")) {
            return new Result(code, Result.DUPLICATE_SCAN, "This ticket has been scanned before");
        } else {
            Scan[] result = {new Scan(1, 2, "hello", "123")};
            return new Result(code, result);
        }
    }
}
