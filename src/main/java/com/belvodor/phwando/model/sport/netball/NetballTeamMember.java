/*
 * Netball subtype of TeamMember that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.TeamMember;

public class NetballTeamMember extends TeamMember {
}
