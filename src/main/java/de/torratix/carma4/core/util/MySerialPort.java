/*
 * Declares a class whose main method does nothing when run.
 */
package de.torratix.carma4.core.util;

public class MySerialPort 
{
    public static void main(String[] args) 
    {
    }
}
