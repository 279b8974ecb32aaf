/*
 * A panel section painted through an EnginePaint: it draws itself, registers its nodes and returns
 * the height it used, so the screen can scroll it.
 */
package fr.syvara.panel.ui;

/** A section the panel engine paints. */
public interface OriaEngineSection {
    /** Paints the section from {@code p.y} down and returns the height consumed. */
    float paintEngine(EnginePaint p);
}
