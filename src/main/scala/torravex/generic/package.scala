/*
 * Declares an empty package object for torravex.generic, adding no members.
 */
package torravex

package object generic
