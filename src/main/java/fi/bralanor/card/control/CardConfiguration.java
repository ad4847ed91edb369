/*
 * Empty class: declares no fields, constructors or methods.
 */
package fi.bralanor.card.control;

public class CardConfiguration {

}
