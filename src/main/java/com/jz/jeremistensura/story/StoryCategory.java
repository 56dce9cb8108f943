package com.jz.jeremistensura.story;

/** Themes a Story belongs to; narration, conflicts and giant stories match on them. */
public enum StoryCategory {
    COMBAT, DESTRUCTION, MONSTER, SCENARIO, SURVIVAL, MIRACLE, SACRIFICE, LEADERSHIP, DOMAIN,
    LAW, SPONSOR, DIVINITY, REGRESSION, TIME, CREATION, KNOWLEDGE, BETRAYAL, DOKKAEBI
}
