/*
 * Draws incarnation NPCs with a wide-armed player model, picking a texture from the entity's skin
 * name and switching the model's outer overlay layers on or off for each draw. getTextureLocation
 * matches the skin name, ignoring case, against a fixed set of incarnation textures. Any other
 * name falls back to one of six constellation textures chosen by hash, so the same name always
 * gets the same texture. render turns the overlays on for some skins and always turns them off
 * afterwards, because every entity this renderer draws shares the single model field. scale makes
 * entities with divine ki slightly larger.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class NpcIncarnationRenderer extends HumanoidMobRenderer<NpcIncarnationEntity, PlayerModel<NpcIncarnationEntity>> {
    /**
     * This id and the next differ only by the trailing underscore; the lookups use exact
     * case-insensitive equality, so neither one hides the other.
     */
    private static final ResourceLocation USER_A_DEFENDER = incarnationTexture("sample_user_a_");
    private static final ResourceLocation USER_A_BERSERKER = incarnationTexture("sample_user_a");
    private static final ResourceLocation USER_B = incarnationTexture("sample_user_b");
    private static final ResourceLocation USER_C = incarnationTexture("sample_user_c");
    private static final ResourceLocation USER_D = incarnationTexture("sample_user_d");
    private static final ResourceLocation USER_E = incarnationTexture("sample_user_e");
    private static final ResourceLocation SACRIFICED_SHADOW = incarnationTexture("sacrificed_shadow");
    private static final ResourceLocation USER_F = incarnationTexture("sample_user_f");
    private static final ResourceLocation USER_G = incarnationTexture("sample_user_g");
    private static final ResourceLocation THEATRE_MASTER = incarnationTexture("theatre_master");
    private static final ResourceLocation USER_H = incarnationTexture("sample_user_h");
    private static final ResourceLocation USER_I = incarnationTexture("sample_user_i");
    private static final ResourceLocation USER_J = incarnationTexture("sample_user_j");
    private static final ResourceLocation USER_K = incarnationTexture("sample_user_k");
    private static final ResourceLocation USER_L = incarnationTexture("sample_user_l");
    private static final ResourceLocation USER_M = incarnationTexture("sample_user_m");
    /**
     * Fallback pool for unmatched skin names; its length of six is the modulus used in
     * getTextureLocation.
     */
    private static final ResourceLocation[] TEXTURES = {
            texture("mass_production_maker"),
            texture("abyssal_black_flame_dragon"),
            texture("demon_like_judge_of_fire"),
            texture("supreme_god_of_light"),
            texture("prisoner_of_the_golden_headband"),
            texture("queen_of_the_darkest_spring")
    };

    public NpcIncarnationRenderer(EntityRendererProvider.Context context) {
        super(context, createModel(context), 0.5F);
    }

    /**
     * The second constructor argument false gives the wide-arm layout. All parts are made visible
     * first, then the six overlay parts are hidden, so by default only the base layer draws until
     * render turns them back on.
     */
    private static PlayerModel<NpcIncarnationEntity> createModel(EntityRendererProvider.Context context) {
        PlayerModel<NpcIncarnationEntity> model = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        model.setAllVisible(true);
        model.hat.visible = false;
        model.jacket.visible = false;
        model.leftSleeve.visible = false;
        model.rightSleeve.visible = false;
        model.leftPants.visible = false;
        model.rightPants.visible = false;
        return model;
    }

    @Override
    public ResourceLocation getTextureLocation(NpcIncarnationEntity entity) {
        String skin = entity.skinName();
        if ("sample_user_a_".equalsIgnoreCase(skin)) {
            return USER_A_DEFENDER;
        }
        if ("sample_user_a".equalsIgnoreCase(skin)) {
            return USER_A_BERSERKER;
        }
        if ("sample_user_b".equalsIgnoreCase(skin)) {
            return USER_B;
        }
        if ("sample_user_c".equalsIgnoreCase(skin)) {
            return USER_C;
        }
        if ("sample_user_d".equalsIgnoreCase(skin)) {
            return USER_D;
        }
        if ("sample_user_e".equalsIgnoreCase(skin)) {
            return USER_E;
        }
        if ("sacrificed_shadow".equalsIgnoreCase(skin)) {
            return SACRIFICED_SHADOW;
        }
        if ("sample_user_f".equalsIgnoreCase(skin)) {
            return USER_F;
        }
        if ("sample_user_g".equalsIgnoreCase(skin)) {
            return USER_G;
        }
        if ("theatre_master".equalsIgnoreCase(skin)) {
            return THEATRE_MASTER;
        }
        if ("sample_user_h".equalsIgnoreCase(skin)) {
            return USER_H;
        }
        if ("sample_user_i".equalsIgnoreCase(skin)) {
            return USER_I;
        }
        if ("sample_user_j".equalsIgnoreCase(skin)) {
            return USER_J;
        }
        if ("sample_user_k".equalsIgnoreCase(skin)) {
            return USER_K;
        }
        if ("sample_user_l".equalsIgnoreCase(skin)) {
            return USER_L;
        }
        if ("sample_user_m".equalsIgnoreCase(skin)) {
            return USER_M;
        }
        // floorMod keeps the index in 0..5 even for a negative hash: a hash of -7 gives index 5,
        // where -7 % 6 would give -1 and go out of bounds.
        int index = Math.floorMod(skin.hashCode(), TEXTURES.length);
        return TEXTURES[index];
    }

    @Override
    public void render(NpcIncarnationEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        String skin = entity.skinName();
        // Overlays are shown only for sample_user_i through sample_user_m, theatre_master and
        // sample_user_a_; every other skin draws only the base layer.
        setOverlayVisibility(isGiveawaySkin(skin) || "theatre_master".equalsIgnoreCase(skin) || "sample_user_a_".equalsIgnoreCase(skin));
        try {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            setOverlayVisibility(false);
        }
    }

    @Override
    protected void scale(NpcIncarnationEntity entity, PoseStack poseStack, float partialTick) {
        // Entities with divine ki are drawn 6% larger on all three axes.
        float scale = entity.divineKi() ? 1.06F : 1.0F;
        poseStack.scale(scale, scale, scale);
    }

    /**
     * Fallback textures come from the constellation folder; named skins use incarnationTexture
     * below, which points at the incarnation folder.
     */
    private static ResourceLocation texture(String id) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/constellation/" + id + ".png");
    }

    private static ResourceLocation incarnationTexture(String id) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/incarnation/" + id + ".png");
    }

    private static boolean isGiveawaySkin(String skin) {
        return "sample_user_i".equalsIgnoreCase(skin)
                || "sample_user_j".equalsIgnoreCase(skin)
                || "sample_user_k".equalsIgnoreCase(skin)
                || "sample_user_l".equalsIgnoreCase(skin)
                || "sample_user_m".equalsIgnoreCase(skin);
    }

    /**
     * These are the same six parts that createModel hides, so this flag fully decides whether
     * overlays appear.
     */
    private void setOverlayVisibility(boolean visible) {
        this.model.hat.visible = visible;
        this.model.jacket.visible = visible;
        this.model.leftSleeve.visible = visible;
        this.model.rightSleeve.visible = visible;
        this.model.leftPants.visible = visible;
        this.model.rightPants.visible = visible;
    }
}
