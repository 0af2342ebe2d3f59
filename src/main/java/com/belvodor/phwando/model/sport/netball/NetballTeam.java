/*
 * Netball subtype of Team that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Team;

public class NetballTeam extends Team {
}
