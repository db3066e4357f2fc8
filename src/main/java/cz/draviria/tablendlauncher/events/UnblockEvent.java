/*
 * Holds the rent time given with an unblock; it stays 0 when none is set.
 */
package cz.draviria.tablendlauncher.events;

public class UnblockEvent
{
    private int rentTime = 0;

    public UnblockEvent(){ }

    public UnblockEvent(int rentTime) {
        this.rentTime = rentTime;
    }

    public void setRentTime(int rentTime) {
        this.rentTime = rentTime;
    }

    public int getRentTime() {
        return rentTime;
    }
}
