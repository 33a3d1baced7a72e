/*
 * Entry point that only constructs a CarmaUpdater2 and does nothing else.
 */
package de.torratix.carma4.core.update;

public class CarmaUpdater2 {

    /**
     * Main-Methode
     * 
     * @param args NotBenutzterParameter
     */
    public static void main(final String[] args) {

        new CarmaUpdater2();
    }
}
