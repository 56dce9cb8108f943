/*
 * Declares each of the mod's items as a DeferredHolder on one DeferredRegister and adds most of
 * them to vanilla creative tabs. Each registration passes a factory lambda that NeoForge runs
 * during the item registry event, so a holder can only be dereferenced after that point. The block
 * items also need their ModBlocks holders to be bound, which works because blocks register before
 * items. init must be called once with the mod event bus; it attaches the register and the
 * creative-tab listener. The weapon entries build their attack attributes from a tier plus flat
 * damage and speed offsets, and two of them use fixed-durability tiers that are created eagerly
 * when the class loads.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.item.ConstellationSpawnEggItem;
import com.jz.jeremistensura.item.DokkaebiMysteryBoxItem;
import com.jz.jeremistensura.item.EightBeadedBellsItem;
import com.jz.jeremistensura.item.FixedDurabilityTier;
import com.jz.jeremistensura.item.FourTigerEvilCuttingSwordItem;
import com.jz.jeremistensura.item.FruitOfGoodAndEvilItem;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.item.HisSwordItem;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.item.NebulaPortalBlockItem;
import com.jz.jeremistensura.item.NpcIncarnationSpawnEggItem;
import com.jz.jeremistensura.item.OceanGrimReaperScytheItem;
import com.jz.jeremistensura.item.ReturnerInstructionItem;
import com.jz.jeremistensura.item.ReturnerKnowledgeFragmentItem;
import com.jz.jeremistensura.item.SoulTokenItem;
import com.jz.jeremistensura.item.SponsorSeveranceSealItem;
import com.jz.jeremistensura.item.StoryFragmentItem;
import com.jz.jeremistensura.item.UnbrokenFaithItem;

import io.github.manasmods.tensura.item.misc.SmithingSchematicItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Central registry for every item of this mod. Each field is a lazy holder under the
 * "jeremis_tensura" namespace, and none of the item constructors below run until NeoForge fires
 * the item registry event.
 */
public final class ModItems {
    private ModItems() {
    }

    /**
     * Each path passed to register is joined to this namespace. Saved stacks, recipes, models and
     * lang entries find items by that full id, so renaming a Java field is harmless, but changing
     * a path string orphans existing stacks and data.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "jeremis_tensura");

    /**
     * A constructor reference with no arguments fits the Supplier overload of register. Each
     * constructor runs once, during the item registry event, and the holder then resolves to that
     * one registered instance.
     */
    public static final DeferredHolder<Item, SoulTokenItem> SOUL_TOKEN =
            ITEMS.register("soul_token", SoulTokenItem::new);
    public static final DeferredHolder<Item, GuidebookItem> GUIDEBOOK =
            ITEMS.register("guidebook", GuidebookItem::new);
    public static final DeferredHolder<Item, SponsorSeveranceSealItem> SPONSOR_SEVERANCE_SEAL =
            ITEMS.register("sponsor_severance_seal", SponsorSeveranceSealItem::new);
    public static final DeferredHolder<Item, StoryFragmentItem> STORY_FRAGMENT =
            ITEMS.register("story_fragment", StoryFragmentItem::new);
    /**
     * 灵魂容器：不可堆叠、防火。
     */
    public static final DeferredHolder<Item, Item> SOUL_INVENTORY =
            ITEMS.register("soul_inventory", () -> new Item(new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)));

    /**
     * Both returner books share one item class and differ only in the Kind they are given. They
     * are still two registry entries, so each has its own id, model and tab line.
     */
    public static final DeferredHolder<Item, ReturnerInstructionItem> RETURNER_MAGIC_BOOK =
            ITEMS.register("returner_magic_instruction_book", () -> new ReturnerInstructionItem(ReturnerInstructionItem.Kind.MAGIC));
    public static final DeferredHolder<Item, ReturnerInstructionItem> RETURNER_BATTLEWILL_MANUAL =
            ITEMS.register("returner_battlewill_manual", () -> new ReturnerInstructionItem(ReturnerInstructionItem.Kind.BATTLEWILL));
    public static final DeferredHolder<Item, ReturnerKnowledgeFragmentItem> RETURNER_KNOWLEDGE_FRAGMENT =
            ITEMS.register("returner_knowledge_fragment", ReturnerKnowledgeFragmentItem::new);

    /**
     * ModBlocks.DEMON_STONE.get() is called inside the lambda, not when the field is initialized,
     * because the block holder is bound only after the block registry event. NeoForge fires that
     * event before the item event, so the lookup succeeds when this supplier runs. Default
     * properties give a stack size of 64.
     */
    public static final DeferredHolder<Item, BlockItem> DEMON_STONE =
            ITEMS.register("demon_stone", () -> new BlockItem(ModBlocks.DEMON_STONE.get(), new Item.Properties()));
    /**
     * Uses the same deferred block lookup as above. Calling get() outside the lambda would throw
     * while ModItems is being initialized, because the block holder is not yet bound.
     */
    public static final DeferredHolder<Item, BlockItem> CHARRED_SOUL_ROCK =
            ITEMS.register("charred_soul_rock", () -> new BlockItem(ModBlocks.CHARRED_SOUL_ROCK.get(), new Item.Properties()));
    /** 传送门方块物品，最多堆叠 2 个。 */
    public static final DeferredHolder<Item, NebulaPortalBlockItem> NEBULA_PORTAL =
            ITEMS.register("nebula_portal", () -> new NebulaPortalBlockItem(ModBlocks.NEBULA_PORTAL.get(),
                    new Item.Properties().stacksTo(2).fireResistant().rarity(Rarity.EPIC)));

    /**
     * A plain Item with no class of its own. stacksTo(1) keeps it to one per stack, and the epic
     * rarity only changes the colour of its name.
     */
    public static final DeferredHolder<Item, Item> GASTER_BLASTER_FOCUS =
            ITEMS.register("gaster_blaster_focus", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.EPIC)));

    public static final DeferredHolder<Item, FruitOfGoodAndEvilItem> FRUIT_OF_GOOD_AND_EVIL =
            ITEMS.register("fruit_of_good_and_evil", FruitOfGoodAndEvilItem::new);

    /** 各类工具的秘宝盒。 */
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SWORD_MYSTERY_BOX =
            ITEMS.register("sword_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.SWORD));
    /**
     * Every mystery box shares DokkaebiMysteryBoxItem and is told its category by an enum
     * constant. A new category needs both an entry here and an accept line in the tools tab below,
     * or it won't appear in that tab.
     */
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> AXE_MYSTERY_BOX =
            ITEMS.register("axe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.AXE));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> PICKAXE_MYSTERY_BOX =
            ITEMS.register("pickaxe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.PICKAXE));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SHOVEL_MYSTERY_BOX =
            ITEMS.register("shovel_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.SHOVEL));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> HOE_MYSTERY_BOX =
            ITEMS.register("hoe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.HOE));
    public static final DeferredHolder<Item, DokkaebiMysteryBoxItem> SCYTHE_MYSTERY_BOX =
            ITEMS.register("scythe_mystery_box", () -> new DokkaebiMysteryBoxItem(DokkaebiMysteryBoxItem.Category.SCYTHE));

    /**
     * Follows the same one-per-stack, fire-resistant, epic template as the soul container. Fire
     * resistance keeps the dropped item from burning up in fire or lava.
     */
    public static final DeferredHolder<Item, Item> SUBWAY_FLAG =
            ITEMS.register("subway_flag", () -> new Item(new Item.Properties()
                    .stacksTo(1).fireResistant().rarity(Rarity.EPIC)));

    /**
     * 法槌 / 长木槌 / 处刑剑：司法三件武器，下界合金等级。
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> GAVEL =
            ITEMS.register("gavel", () -> new JudicialWeaponItem(JudicialWeaponItem.Kind.GAVEL, Tiers.NETHERITE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 27, -3.0f))));
    /**
     * createAttributes adds the tier's damage bonus to the given integer and applies the float to
     * the base attack speed of 4. With netherite's bonus of 4, the gavel above reaches 1 + 27 + 4
     * = 32 damage at 4 - 3.0 = 1.0 swings per second, and this long gavel reaches 1 + 15 + 4 = 20
     * damage at 4 - 2.4 = 1.6.
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> LONG_GAVEL =
            ITEMS.register("long_gavel", () -> new JudicialWeaponItem(JudicialWeaponItem.Kind.LONG_GAVEL, Tiers.NETHERITE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 15, -2.4f))));
    /**
     * The same formula gives the executioner's sword 1 + 6 + 4 = 11 damage at 4 - 2.6 = 1.4 swings
     * per second. The tier passed to the constructor and the one passed to createAttributes are
     * the same here, so the tooltip and the tier's own stats agree.
     */
    public static final DeferredHolder<Item, JudicialWeaponItem> EXECUTIONERS_SWORD =
            ITEMS.register("executioners_sword", () -> new JudicialWeaponItem(JudicialWeaponItem.Kind.EXECUTIONERS_SWORD, Tiers.NETHERITE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 6, -2.6f))));

    /**
     * The offset of 59 gives 1 + 59 + 4 = 64 attack damage at 4 - 2.4 = 1.6 swings per second, the
     * highest damage among the weapons declared here.
     */
    public static final DeferredHolder<Item, FourTigerEvilCuttingSwordItem> FOUR_TIGER_EVIL_CUTTING_SWORD =
            ITEMS.register("four_tiger_evil_cutting_sword", () -> new FourTigerEvilCuttingSwordItem(Tiers.NETHERITE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 59, -2.4f))));

    /** 不破之信的等级：下界合金，固定耐久 512。 */
    private static final Tier FAITH_TIER = new FixedDurabilityTier(Tiers.NETHERITE, 512);
    /** 八颗铃的等级：下界合金，固定耐久 8。 */
    private static final Tier BELLS_TIER = new FixedDurabilityTier(Tiers.NETHERITE, 8);
    /**
     * FAITH_TIER is shared by the constructor and createAttributes, and durability(512) matches
     * the fixed durability given to that tier; keep the two numbers equal so the damage bar agrees
     * with the tier. durability also limits the stack to one. The offset of 35 is added to
     * whatever damage bonus FAITH_TIER reports, and -2.4 gives 1.6 swings per second.
     */
    public static final DeferredHolder<Item, UnbrokenFaithItem> UNBROKEN_FAITH =
            ITEMS.register("unbroken_faith", () -> new UnbrokenFaithItem(FAITH_TIER,
                    new Item.Properties().stacksTo(1).durability(512).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(FAITH_TIER, 35, -2.4f))));

    /**
     * The offset of -3.8 leaves 4 - 3.8 = 0.2 swings per second, and the attack damage is 1 - 4
     * plus BELLS_TIER's bonus. The maximum durability of 8 matches BELLS_TIER, so the item has
     * only eight points of durability.
     */
    public static final DeferredHolder<Item, EightBeadedBellsItem> EIGHT_BEADED_BELLS =
            ITEMS.register("eight_beaded_bells", () -> new EightBeadedBellsItem(BELLS_TIER,
                    new Item.Properties().stacksTo(1).durability(8).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(BELLS_TIER, -4, -3.8f))));

    /**
     * Has the same 64 damage as the four-tiger sword but swings more slowly, at 4 - 2.7 = 1.3
     * times per second.
     */
    public static final DeferredHolder<Item, OceanGrimReaperScytheItem> OCEAN_GRIM_REAPER_SCYTHE =
            ITEMS.register("ocean_grim_reaper_scythe", () -> new OceanGrimReaperScytheItem(Tiers.NETHERITE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 59, -2.7f))));

    /**
     * An offset of -5 cancels both the base 1 and netherite's bonus of 4, so the attributes give 1
     * - 5 + 4 = 0 attack damage, while -0.8 leaves 3.2 swings per second. Any further damage is up
     * to HisSwordItem.
     */
    public static final DeferredHolder<Item, HisSwordItem> HIS_SWORD =
            ITEMS.register("his_sword", () -> new HisSwordItem(Tiers.NETHERITE,
                    new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, -5, -0.8f))));

    /** 锻造图纸。 */
    public static final DeferredHolder<Item, SmithingSchematicItem> OCEAN_GRIM_REAPER_SCYTHE_SCHEMATIC =
            ITEMS.register("ocean_grim_reaper_scythe_schematic", (Supplier<SmithingSchematicItem>) SmithingSchematicItem::new);

    /**
     * The explicit Supplier cast selects the Supplier overload of DeferredRegister.register. This
     * makes the no-argument constructor the one used, rather than leaving the reference to match
     * the overload that takes a Function from ResourceLocation.
     */
    public static final DeferredHolder<Item, SmithingSchematicItem> GAVEL_SCHEMATIC =
            ITEMS.register("gavel_schematic", (Supplier<SmithingSchematicItem>) SmithingSchematicItem::new);
    /**
     * Data files, recipes and models must refer to this item by the path large_gavel_schematic
     * exactly as written here.
     */
    public static final DeferredHolder<Item, SmithingSchematicItem> LARGE_GAVEL_SCHEMATIC =
            ITEMS.register("large_gavel_schematic", (Supplier<SmithingSchematicItem>) SmithingSchematicItem::new);


    /**
     * This egg is built with null, where every other player egg passes an id string. How a null id
     * is treated is decided in NpcIncarnationSpawnEggItem.
     */
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> NPC_INCARNATION_SPAWN_EGG =
            ITEMS.register("npc_incarnation_spawn_egg", () -> new NpcIncarnationSpawnEggItem(null));
    /**
     * From here on, the Java field names and the registry paths differ. Only the path string, for
     * example alpha_player_defender_spawn_egg, reaches saves and data, and the string given to the
     * constructor is that path without the _spawn_egg suffix.
     */
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JEREMI3639_DEFENDER_SPAWN_EGG =
            ITEMS.register("alpha_player_defender_spawn_egg", () -> new NpcIncarnationSpawnEggItem("alpha_player_defender"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JEREMI3639_BERSERKER_SPAWN_EGG =
            ITEMS.register("alpha_player_berserker_spawn_egg", () -> new NpcIncarnationSpawnEggItem("alpha_player_berserker"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> ARCHELONIV_SPAWN_EGG =
            ITEMS.register("bravo_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("bravo_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> DUCK912_SPAWN_EGG =
            ITEMS.register("charlie_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("charlie_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> JACKARIF_SPAWN_EGG =
            ITEMS.register("delta_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("delta_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> NIXILYY_SPAWN_EGG =
            ITEMS.register("echo_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("echo_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> SACRIFICED_SHADOW_SPAWN_EGG =
            ITEMS.register("foxtrot_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("foxtrot_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> K0R0SUK3_SPAWN_EGG =
            ITEMS.register("golf_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("golf_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> ALOOFLIME171101_SPAWN_EGG =
            ITEMS.register("hotel_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("hotel_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> MATEJ1002_SPAWN_EGG =
            ITEMS.register("india_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("india_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> SAKAI_FUSHIGURO_SPAWN_EGG =
            ITEMS.register("juliet_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("juliet_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> THE_SMERF_LORD_SPAWN_EGG =
            ITEMS.register("kilo_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("kilo_player"));
    public static final DeferredHolder<Item, NpcIncarnationSpawnEggItem> LUMIXOCTO_SPAWN_EGG =
            ITEMS.register("lima_player_spawn_egg", () -> new NpcIncarnationSpawnEggItem("lima_player"));

    /** 星座刷怪蛋。 */
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> MASS_PRODUCTION_MAKER_SPAWN_EGG =
            ITEMS.register("mass_production_maker_spawn_egg", () -> new ConstellationSpawnEggItem("mass_production_maker"));
    /**
     * Every constellation egg follows the same pattern as the player eggs: the constructor
     * argument is the registry path minus _spawn_egg. Adding one means keeping both strings in
     * step, plus a line in each of the two tab lists.
     */
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG =
            ITEMS.register("queen_of_the_darkest_spring_spawn_egg", () -> new ConstellationSpawnEggItem("queen_of_the_darkest_spring"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG =
            ITEMS.register("demon_like_judge_of_fire_spawn_egg", () -> new ConstellationSpawnEggItem("demon_like_judge_of_fire"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG =
            ITEMS.register("abyssal_black_flame_dragon_spawn_egg", () -> new ConstellationSpawnEggItem("abyssal_black_flame_dragon"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SUPREME_GOD_OF_LIGHT_SPAWN_EGG =
            ITEMS.register("supreme_god_of_light_spawn_egg", () -> new ConstellationSpawnEggItem("supreme_god_of_light"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG =
            ITEMS.register("prisoner_of_the_golden_headband_spawn_egg", () -> new ConstellationSpawnEggItem("prisoner_of_the_golden_headband"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG =
            ITEMS.register("father_of_the_rich_night_spawn_egg", () -> new ConstellationSpawnEggItem("father_of_the_rich_night"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SCRIBE_OF_HEAVEN_SPAWN_EGG =
            ITEMS.register("scribe_of_heaven_spawn_egg", () -> new ConstellationSpawnEggItem("scribe_of_heaven"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> LIGHTNING_THRONE_SPAWN_EGG =
            ITEMS.register("lightning_throne_spawn_egg", () -> new ConstellationSpawnEggItem("lightning_throne"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> MOST_ANCIENT_LIBERATOR_SPAWN_EGG =
            ITEMS.register("most_ancient_liberator_spawn_egg", () -> new ConstellationSpawnEggItem("most_ancient_liberator"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG =
            ITEMS.register("witch_who_consumed_half_the_world_spawn_egg", () -> new ConstellationSpawnEggItem("witch_who_consumed_half_the_world"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> SECRETIVE_PLOTTER_SPAWN_EGG =
            ITEMS.register("secretive_plotter_spawn_egg", () -> new ConstellationSpawnEggItem("secretive_plotter"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> CEASELESS_MAELSTROM_SPAWN_EGG =
            ITEMS.register("ceaseless_maelstrom_spawn_egg", () -> new ConstellationSpawnEggItem("ceaseless_maelstrom"));
    public static final DeferredHolder<Item, ConstellationSpawnEggItem> EMPEROR_OF_HEROES_SPAWN_EGG =
            ITEMS.register("emperor_of_heroes_spawn_egg", () -> new ConstellationSpawnEggItem("emperor_of_heroes"));

    /** 四张唱片，可在唱片机中播放。 */
    public static final DeferredHolder<Item, Item> MUSIC_DISC_FINAL_NIGHT_VAULT =
            ITEMS.register("music_disc_final_night_vault", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.FINAL_NIGHT_VAULT)));
    /**
     * jukeboxPlayable stores a song resource key, not a song object. The key is resolved against
     * the data-driven jukebox song registry, so each ModJukeboxSongs key needs a matching song
     * definition in the mod's data for the disc to play.
     */
    public static final DeferredHolder<Item, Item> MUSIC_DISC_THE_SKY_KNEELS =
            ITEMS.register("music_disc_the_sky_kneels", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.THE_SKY_KNEELS)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_FINAL_RECORD =
            ITEMS.register("music_disc_final_record", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.FINAL_RECORD)));
    public static final DeferredHolder<Item, Item> MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME =
            ITEMS.register("music_disc_heaven_cannot_chain_me", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ModJukeboxSongs.HEAVEN_CANNOT_CHAIN_ME)));

    /**
     * 星云相关素材物品。
     */
    public static final DeferredHolder<Item, Item> NEBULA_STORY_BEACON =
            ITEMS.register("nebula_story_beacon", () -> new Item(new Item.Properties()
                    .stacksTo(16).rarity(Rarity.RARE)));
    /**
     * Unlike the story beacon above, which stacks to 16, the core fragment and the war trophy each
     * stack to one.
     */
    public static final DeferredHolder<Item, Item> NEBULA_CORE_FRAGMENT =
            ITEMS.register("nebula_core_fragment", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredHolder<Item, Item> NEBULA_WAR_TROPHY =
            ITEMS.register("nebula_war_trophy", () -> new Item(new Item.Properties()
                    .stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * Call this once from the mod constructor with the mod event bus, before registration begins.
     * The first step hooks the register onto the bus so the suppliers above run during the item
     * registry event. If it is never called, every holder stays unbound and get() throws.
     */
    public static void init(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        // addListener infers the event type from the method reference's parameter.
        // BuildCreativeModeTabContentsEvent is posted on the mod bus, so the listener must be
        // subscribed there, like the register.
        modEventBus.addListener(ModItems::addToCreativeTab);
    }

    /**
     * Runs once per creative tab while that tab's contents are built, which happens after
     * registration, so every get() here resolves. The tab key is tested with separate ifs rather
     * than else-if, so on the tools tab the first and the last blocks both run, in order.
     */
    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The order of the accept calls is the order the items appear in the tab. NeoForge rejects
        // a stack already added to the same tab, so each item may be listed at most once within
        // one tab's blocks.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(GUIDEBOOK.get());
            event.accept(FRUIT_OF_GOOD_AND_EVIL.get());
            event.accept(SWORD_MYSTERY_BOX.get());
            event.accept(AXE_MYSTERY_BOX.get());
            event.accept(PICKAXE_MYSTERY_BOX.get());
            event.accept(SHOVEL_MYSTERY_BOX.get());
            event.accept(HOE_MYSTERY_BOX.get());
            event.accept(SCYTHE_MYSTERY_BOX.get());
            event.accept(GAVEL.get());
            event.accept(LONG_GAVEL.get());
            event.accept(OCEAN_GRIM_REAPER_SCYTHE.get());
            event.accept(UNBROKEN_FAITH.get());
            event.accept(EIGHT_BEADED_BELLS.get());
            event.accept(FOUR_TIGER_EVIL_CUTTING_SWORD.get());
            event.accept(HIS_SWORD.get());
            event.accept(OCEAN_GRIM_REAPER_SCYTHE_SCHEMATIC.get());
            event.accept(GAVEL_SCHEMATIC.get());
            event.accept(LARGE_GAVEL_SCHEMATIC.get());
            event.accept(SPONSOR_SEVERANCE_SEAL.get());
            event.accept(STORY_FRAGMENT.get());
            event.accept(SOUL_INVENTORY.get());
            event.accept(RETURNER_MAGIC_BOOK.get());
            event.accept(RETURNER_BATTLEWILL_MANUAL.get());
            event.accept(RETURNER_KNOWLEDGE_FRAGMENT.get());
            // The player and constellation eggs are listed here and again in the spawn-egg tab
            // below. That is allowed because the duplicate check applies per tab, not across tabs.
            event.accept(NPC_INCARNATION_SPAWN_EGG.get());
            event.accept(JEREMI3639_DEFENDER_SPAWN_EGG.get());
            event.accept(JEREMI3639_BERSERKER_SPAWN_EGG.get());
            event.accept(ARCHELONIV_SPAWN_EGG.get());
            event.accept(DUCK912_SPAWN_EGG.get());
            event.accept(JACKARIF_SPAWN_EGG.get());
            event.accept(NIXILYY_SPAWN_EGG.get());
            event.accept(SACRIFICED_SHADOW_SPAWN_EGG.get());
            event.accept(K0R0SUK3_SPAWN_EGG.get());
            event.accept(ALOOFLIME171101_SPAWN_EGG.get());
            event.accept(MATEJ1002_SPAWN_EGG.get());
            event.accept(SAKAI_FUSHIGURO_SPAWN_EGG.get());
            event.accept(THE_SMERF_LORD_SPAWN_EGG.get());
            event.accept(LUMIXOCTO_SPAWN_EGG.get());
            event.accept(MASS_PRODUCTION_MAKER_SPAWN_EGG.get());
            event.accept(QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG.get());
            event.accept(DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG.get());
            event.accept(ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG.get());
            event.accept(SUPREME_GOD_OF_LIGHT_SPAWN_EGG.get());
            event.accept(PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG.get());
            event.accept(FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG.get());
            event.accept(SCRIBE_OF_HEAVEN_SPAWN_EGG.get());
            event.accept(LIGHTNING_THRONE_SPAWN_EGG.get());
            event.accept(MOST_ANCIENT_LIBERATOR_SPAWN_EGG.get());
            event.accept(WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG.get());
            event.accept(SECRETIVE_PLOTTER_SPAWN_EGG.get());
            event.accept(CEASELESS_MAELSTROM_SPAWN_EGG.get());
            event.accept(EMPEROR_OF_HEROES_SPAWN_EGG.get());
        }
        // Only the two plain stone block items are placed in the natural blocks tab.
        if (event.getTabKey().equals(CreativeModeTabs.NATURAL_BLOCKS)) {
            event.accept(DEMON_STONE.get());
            event.accept(CHARRED_SOUL_ROCK.get());
        }
        // Each egg given to the tools tab above is repeated here in the same order. A new egg
        // needs a line in both blocks to show in both tabs.
        if (event.getTabKey().equals(CreativeModeTabs.SPAWN_EGGS)) {
            event.accept(NPC_INCARNATION_SPAWN_EGG.get());
            event.accept(JEREMI3639_DEFENDER_SPAWN_EGG.get());
            event.accept(JEREMI3639_BERSERKER_SPAWN_EGG.get());
            event.accept(ARCHELONIV_SPAWN_EGG.get());
            event.accept(DUCK912_SPAWN_EGG.get());
            event.accept(JACKARIF_SPAWN_EGG.get());
            event.accept(NIXILYY_SPAWN_EGG.get());
            event.accept(SACRIFICED_SHADOW_SPAWN_EGG.get());
            event.accept(K0R0SUK3_SPAWN_EGG.get());
            event.accept(ALOOFLIME171101_SPAWN_EGG.get());
            event.accept(MATEJ1002_SPAWN_EGG.get());
            event.accept(SAKAI_FUSHIGURO_SPAWN_EGG.get());
            event.accept(THE_SMERF_LORD_SPAWN_EGG.get());
            event.accept(LUMIXOCTO_SPAWN_EGG.get());
            event.accept(MASS_PRODUCTION_MAKER_SPAWN_EGG.get());
            event.accept(QUEEN_OF_THE_DARKEST_SPRING_SPAWN_EGG.get());
            event.accept(DEMON_LIKE_JUDGE_OF_FIRE_SPAWN_EGG.get());
            event.accept(ABYSSAL_BLACK_FLAME_DRAGON_SPAWN_EGG.get());
            event.accept(SUPREME_GOD_OF_LIGHT_SPAWN_EGG.get());
            event.accept(PRISONER_OF_THE_GOLDEN_HEADBAND_SPAWN_EGG.get());
            event.accept(FATHER_OF_THE_RICH_NIGHT_SPAWN_EGG.get());
            event.accept(SCRIBE_OF_HEAVEN_SPAWN_EGG.get());
            event.accept(LIGHTNING_THRONE_SPAWN_EGG.get());
            event.accept(MOST_ANCIENT_LIBERATOR_SPAWN_EGG.get());
            event.accept(WITCH_WHO_CONSUMED_HALF_THE_WORLD_SPAWN_EGG.get());
            event.accept(SECRETIVE_PLOTTER_SPAWN_EGG.get());
            event.accept(CEASELESS_MAELSTROM_SPAWN_EGG.get());
            event.accept(EMPEROR_OF_HEROES_SPAWN_EGG.get());
        }
        // This is the second check for the tools tab. Because the first check already ran for this
        // same event, these seven items are appended after the spawn eggs rather than starting a
        // new section.
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            event.accept(MUSIC_DISC_FINAL_NIGHT_VAULT.get());
            event.accept(MUSIC_DISC_THE_SKY_KNEELS.get());
            event.accept(MUSIC_DISC_FINAL_RECORD.get());
            event.accept(MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME.get());
            event.accept(NEBULA_STORY_BEACON.get());
            event.accept(NEBULA_CORE_FRAGMENT.get());
            event.accept(NEBULA_WAR_TROPHY.get());
        }
    }
}
