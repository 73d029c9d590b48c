/*
 * Two constants, DATABASE and USER, naming what a drop removes.
 */
package CyroLor;

enum DropTarget {
    DATABASE, USER
}
