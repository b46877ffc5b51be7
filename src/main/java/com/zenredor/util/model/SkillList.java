/*
 * Holds skills in order, adding lookup and removal by id that act only on the first match.
 */
package com.zenredor.util.model;

import java.util.ArrayList;

public class SkillList extends ArrayList<Skill> {

    public SkillList() {}

    public SkillList(SkillList newList) {
        this.clear();
        this.addAll(newList);
    }

    public Skill getById(long id) {
        for (Skill p : this)
            if(p.getId() == id) return p;
        return null;
    }

    public boolean removeById(long id) {
        for (Skill p : this)
            if(p.getId() == id) {
                // Returning right after the removal avoids iterating a list that was just changed.
                this.remove(p);
                return true;
            }
        return false;
    }
}
