package torravex

/**
 * Holds nothing. Its members would be visible throughout torravex.tools.
 */
package object tools
