// Stand-in for Tensura's Magic: the spell family of abilities.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Magic extends TensuraSkill {
}
