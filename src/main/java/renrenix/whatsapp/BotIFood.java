/*
 * Declares an empty class with no members.
 */
package renrenix.whatsapp;

public class BotIFood {

}
