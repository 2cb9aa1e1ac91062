/*
 * Stand-in for the math.expression.parser library, which no registry serves. It holds only what
 * ScrollingCalcActivity calls and hands the work on to exp4j, adding the ln, log (base 10) and
 * x! keys that exp4j lacks, and reporting every error as an IllegalArgumentException.
 */
package math.expression.parser;

import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

public class ExpressionBuilder {

    private static final Function LN = new Function("ln") {
        @Override
        public double apply(double... args) {
            return Math.log(args[0]);
        }
    };

    private static final Function LOG = new Function("log") {
        @Override
        public double apply(double... args) {
            return Math.log10(args[0]);
        }
    };

    private static final Operator FACTORIAL = new Operator("!", 1, true, Operator.PRECEDENCE_POWER + 1) {
        @Override
        public double apply(double... args) {
            final double n = args[0];
            if (n < 0 || n != Math.floor(n)) {
                throw new IllegalArgumentException("Factorial of " + n);
            }
            double result = 1;
            for (int i = 2; i <= n; i++) {
                result *= i;
            }
            return result;
        }
    };

    private final net.objecthunter.exp4j.ExpressionBuilder builder;

    public ExpressionBuilder(String expression) {
        builder = new net.objecthunter.exp4j.ExpressionBuilder(expression).functions(LN, LOG).operator(FACTORIAL);
    }

    public Expression build() {
        try {
            return new Expression(builder.build());
        } catch (RuntimeException e) {
            // exp4j reports unbalanced brackets with an EmptyStackException
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static class Expression {

        private final net.objecthunter.exp4j.Expression expression;

        Expression(net.objecthunter.exp4j.Expression expression) {
            this.expression = expression;
        }

        public double evaluate() {
            try {
                return expression.evaluate();
            } catch (RuntimeException e) {
                // exp4j reports a division by zero with an ArithmeticException
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }
}
