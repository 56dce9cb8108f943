/*
 * Keeps a client-side table of coloured auras keyed by player UUID, fills it from server
 * aura-state packets, and drops entries once the level's game time reaches their end time. After
 * each player render, it draws any live aura as two translucent, fully lit cone bands around that
 * player. init registers the packet receiver and both event listeners. The receiver's work is
 * queued through the network context, so the map is only changed from that queued task, the tick
 * listener and the render listener.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.AwakeningNetwork;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.architectury.networking.NetworkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AwakeningAuraRenderer {
	private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");
	/**
	 * Maps each owner's UUID to its aura colour and the absolute game time at which the aura ends.
	 */
	private static final Map<UUID, Aura> STATES = new HashMap<>();

	/**
	 * Set once by init so that later calls do not register the receiver and the listeners a second
	 * time.
	 */
	private static boolean initialized;

	private AwakeningAuraRenderer() {
	}

	public static void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		NetworkManager.registerReceiver(NetworkManager.Side.S2C, AwakeningNetwork.AuraState.TYPE, AwakeningNetwork.AuraState.CODEC, (payload, context) -> context.queue(() -> {
			ClientLevel level = Minecraft.getInstance().level;
			// With no level or a non-positive remaining time, the packet means the aura has
			// stopped, so the entry is removed instead of stored.
			if (level == null || payload.remainingTicks() <= 0) {
				STATES.remove(payload.owner());
				return;
			}
			// The colour is masked to its low 24 bits, which drops any alpha byte, and the
			// duration is capped at 2400 ticks: at game time 1000 with remainingTicks 5000, until
			// becomes 1000 + 2400 = 3400.
			STATES.put(payload.owner(), new Aura(payload.color() & 0xFFFFFF, level.getGameTime() + Math.min(2400, payload.remainingTicks())));
		}));
		NeoForge.EVENT_BUS.addListener(AwakeningAuraRenderer::render);
		NeoForge.EVENT_BUS.addListener(AwakeningAuraRenderer::tick);
	}

	private static void tick(ClientTickEvent.Post event) {
		ClientLevel level = Minecraft.getInstance().level;
		// Leaving the world empties the table, so no aura carries into the next level.
		if (level == null) {
			STATES.clear();
			return;
		}
		// Entries whose end time has been reached are pruned each tick; expiry is also checked at
		// render time.
		STATES.values().removeIf(state -> state.until() <= level.getGameTime());
	}

	private static void render(RenderPlayerEvent.Post event) {
		if (Minecraft.getInstance().player == null) {
			return;
		}
		Player player = event.getEntity();
		Aura aura = STATES.get(player.getUUID());
		// Expiry is checked again here because rendering can run between ticks, and players who
		// are dead or invisible to the local player get no aura.
		if (aura == null || aura.until() <= player.level().getGameTime() || !player.isAlive() || player.isInvisibleTo(Minecraft.getInstance().player)) {
			return;
		}
		PoseStack poseStack = event.getPoseStack();
		poseStack.pushPose();
		VertexConsumer buffer = event.getMultiBufferSource().getBuffer(RenderType.entityNoOutline(WHITE));
		float red = ((aura.color() >> 16) & 0xFF) / 255.0F;
		float green = ((aura.color() >> 8) & 0xFF) / 255.0F;
		float blue = (aura.color() & 0xFF) / 255.0F;
		// The aura is sized from the bounding box: a 1.8 by 0.6 player gives height 2.1 and width
		// 0.6 * 0.8 + 0.13 = 0.61.
		float height = player.getBbHeight() + 0.3F;
		float width = player.getBbWidth() * 0.8F + 0.13F;
		// The lower band runs from just below the feet up to 56% of the height (1.176 for that
		// player) and widens from 0.8 of the width to the full width; the upper band narrows from
		// there to 36% of the width at the top.
		band(buffer, poseStack.last(), width * 0.8F, width, -0.06F, height * 0.56F, red, green, blue);
		band(buffer, poseStack.last(), width, width * 0.36F, height * 0.56F, height, red, green, blue);
		poseStack.popPose();
	}

	private static void band(VertexConsumer buffer, PoseStack.Pose pose, float bottomRadius, float topRadius, float bottomY, float topY, float red, float green, float blue) {
		// Each of the 24 sides is one quad, emitted bottom-first, top-first, top-second,
		// bottom-second. U runs from 0 to 1 across the side and V from 1 at the bottom to 0 at the
		// top. Normals point horizontally outward from the axis.
		int sides = 24;
		for (int index = 0; index < sides; index++) {
			double first = Math.PI * 2.0D * index / sides;
			double second = Math.PI * 2.0D * (index + 1) / sides;
			float firstX = (float) Math.cos(first);
			float firstZ = (float) Math.sin(first);
			float secondX = (float) Math.cos(second);
			float secondZ = (float) Math.sin(second);
			vertex(buffer, pose, firstX * bottomRadius, bottomY, firstZ * bottomRadius, 0.0F, 1.0F, red, green, blue, firstX, firstZ);
			vertex(buffer, pose, firstX * topRadius, topY, firstZ * topRadius, 0.0F, 0.0F, red, green, blue, firstX, firstZ);
			vertex(buffer, pose, secondX * topRadius, topY, secondZ * topRadius, 1.0F, 0.0F, red, green, blue, secondX, secondZ);
			vertex(buffer, pose, secondX * bottomRadius, bottomY, secondZ * bottomRadius, 1.0F, 1.0F, red, green, blue, secondX, secondZ);
		}
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z, float u, float v, float red, float green, float blue, float normalX, float normalZ) {
		// Every vertex uses a fixed alpha of 0.16 and the packed full-bright light value, so the
		// aura ignores world lighting.
		buffer.addVertex(pose.pose(), x, y, z)
				.setColor(red, green, blue, 0.16F)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880)
				.setNormal(pose, normalX, 0.0F, normalZ);
	}

	/**
	 * A colour in 0xRRGGBB form plus the game time at which the aura ends.
	 */
	private record Aura(int color, long until) {
	}
}
