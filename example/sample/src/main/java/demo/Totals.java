/*
 * Holds a fixed int and returns it doubled, wrapping on int overflow.
 */
package demo;

import java.io.Serializable;

public class Totals implements Serializable {
    private final int total;

    public Totals(int total) {
        this.total = total;
    }

    public int doubled() {
        return (int) total * 2;
    }
}
