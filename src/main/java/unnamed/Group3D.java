package unnamed;

/**
 * A group of 3D objects and the materials they use.
 */
public class Group3D extends NamedResource {

	public ObjectList		objects				= new ObjectList(8,
														"Group3D.objects");
	public ObjectList		materials			= new ObjectList(8,
														"Group3D.materials");

	public Matrix4			orientation			= new Matrix4();

	/** render state */
	public int				renderFlags			= 0;
	public int				blendMode			= 1;

	/** the size that fits in world */
	public float			size2;

	/** bounding box size */
	public Vector3			boundingBox			= new Vector3();

	/** LOD groups */
	public ObjectList[]		lodGroups;
	public int				lodCount;
	public float			lodDistance;

	public float			fadeStart			= -1f;

	public float			fadeEnd				= -1f;

	/** the grid for ground and ray tests, set by CollisionGrid */
	public CollisionGrid		collisionGrid;

	public Matrix4			pivot				= new Matrix4();

	public Matrix4			modelView			= new Matrix4();

	public Group3D() {
		capacity = 2;
	}

	/**
	 * Duplicates this group.
	 */
	public final Group3D copy() {

		/** create a copy */
		Group3D copy = new Group3D();

		// The copy gets its own objects, materials and LOD objects, but payload is shared with the
		// source.
		copy.name.copyFrom(name);

		/** render state */
		copy.renderFlags = renderFlags;
		copy.blendMode = blendMode;
		copy.size2 = size2;

		copy.fadeStart = fadeStart;
		copy.fadeEnd = fadeEnd;

		copy.boundingBox.set((ReadOnlyVector3) boundingBox);

		/** orientation matrix */
		copy.orientation.set(orientation);

		copy.visible = visible;
		copy.capacity = capacity;
		copy.payload = payload;

		/** CLONE objects */
		int count = objects.size;

		Object3D temp = null;

		for (int i = 0; i < count; i++) {
			temp = ((Object3D) objects.elementAt(i)).copy();
			// Each cloned object points back to the new group rather than the source.
			temp.appearance = copy;
			copy.objects.add(temp);
		}

		/** Material list, copy them */
		count = materials.size;

		Material2 tempMaterial = null;

		for (int i = 0; i < count; i++) {
			tempMaterial = ((Material2) materials.elementAt(i));
			copy.materials.add(tempMaterial.copy());
		}

		/** point the copied objects at the copied materials */
		if (count > 0) {
			count = copy.objects.size;

			ObjectList objects = copy.objects;
			ObjectList materials = copy.materials;

			for (int i = 0; i < count; i++) {
				final Object3D model = ((Object3D) objects.elementAt(i));
				if (model.skinInfo == null) {
					continue;
				}

				// The lookup runs in the source list because skinInfo still refers to a source
				// material; the index is the same in the copy because materials were added in
				// order.
				final int findIndex = this.materials.indexOf(model.skinInfo);
				
				if (findIndex != -1) {
					((Object3D) objects.elementAt(i)).skinInfo = (Material2) materials
							.elementAt(findIndex);
				}
			}
		}

		// LOD related.
		copy.lodCount = lodCount;
		copy.lodDistance = lodDistance;
		// copied like the objects, so disposing either group leaves the other's LOD objects intact
		if (lodGroups != null) {
			copy.lodGroups = new ObjectList[lodGroups.length];
			for (int i = 0; i < lodGroups.length; i++) {
				copy.lodGroups[i] = new ObjectList(4, "Group3D.LODObjects");
				for (int j = 0; j < lodGroups[i].size; j++) {
					temp = ((Object3D) lodGroups[i].elementAt(j)).copy();
					temp.appearance = copy;
					final int findIndex = materials.indexOf(temp.skinInfo);
					if (findIndex != -1) {
						temp.skinInfo = (Material2) copy.materials.elementAt(findIndex);
					}
					copy.lodGroups[i].add(temp);
				}
			}
		}

		return copy;
	}

	public final void computeBounds(Vector3 low, Vector3 high, String polyOn,
			String polyOff) {
		Vector3 holder1 = new Vector3();
		Vector3 holder2 = new Vector3();
		boolean first = true;
		Object3D model;
		for (int i = 0, count = objects.size; i < count; i++) {
			model = (Object3D) objects.elementAt(i);

			// polyOn keeps only objects whose name occurs in it and polyOff drops those whose name
			// occurs in it; a null filter is ignored.
			if (polyOn != null
					&& polyOn.indexOf(model.renderState.toString()) == -1) {
				continue;
			}

			if (polyOff != null
					&& polyOff.indexOf(model.renderState.toString()) != -1) {
				continue;
			}

			// The first matching object seeds the bounds; if no object matches, low and high are
			// left unchanged.
			if (first) {
				model.computeBounds(low, high);
				first = false;
			} else {
				model.computeBounds(holder1, holder2);
				if (holder2.x > high.x) {
					high.x = holder2.x;
				}

				if (holder2.y > high.y) {
					high.y = holder2.y;
				}

				if (holder2.z > high.z) {
					high.z = holder2.z;
				}

				if (holder1.x < low.x) {
					low.x = holder1.x;
				}

				if (holder1.y < low.y) {
					low.y = holder1.y;
				}

				if (holder1.z < low.z) {
					low.z = holder1.z;
				}
			}
		}
	}

	public final void addObject(String name, Object3D object) {
		object.renderState.set(name);
		objects.add(object);
		object.appearance = this;
	}

	public final void removeObject(String name) {
		Object3D shape = getObject(name);
		if (shape != null) {
			objects.remove(shape);
			shape.appearance = null;
		}
	}

	public final Object3D getObject(String name) {
		return (Object3D) objects.getByName(name);
	}

	public final void addMaterial(String name, Material2 appearance) {
		
		/** add mapping */
		appearance.nameTable.append(name);
		materials.add(appearance);
		
	}

	public final Material2 getMaterial(String name) {
		return (Material2) materials.getByName(name);
	}

	public final void setVisible(boolean state) {

		int count = objects.size;
		Object3D temp = null;

		for (int i = count - 1; i >= 0; i--) {
			temp = ((Object3D) objects.elementAt(i));

			temp.finishBuild(state);
		}

		if (lodGroups == null) {
			return;
		}

		for (int i = 0; i < lodCount; i++) {
			final ObjectList lodGroup = lodGroups[i];
			for (int j = lodGroup.size - 1; j >= 0; j--) {
				((Object3D) lodGroup.elementAt(j)).finishBuild(state);
			}

		}
	}

	/**
	 * Scales and centers the selected objects so that they fit the given size.
	 */
	public final void fitSize(float size, String polyOn, String polyOff) {
		size2 = size;

		if (objects.size == 0) {
			return;
		}

		/** 1. get min/max */
		Vector3 low = new Vector3();
		Vector3 high = new Vector3();

		computeBounds(low, high, polyOn, polyOff);

		/** 2. get diff */
		boundingBox.setDifference(high, low);

		float distance = ((boundingBox.x > boundingBox.y) ? boundingBox.x
				: boundingBox.y);

		distance = (boundingBox.z > distance) ? boundingBox.z : distance;
		// Filters that match no object leave the bounds at zero: nothing to fit.
		if (distance == 0.0f) {
			return;
		}
		// Turns the largest extent into a scale factor, for example size 10 over extent 4 gives 5.
		distance = size2 / (distance * 0.5f);

		boundingBox.scale(distance);

		Vector3 scratch = new Vector3();
		scratch.setSum(high, low);
		scratch.scale(0.5f);

		// Vertex positions are 16.16 fixed point, so the center is converted to match, with
		// rounding.
		int centerX = (int) ((scratch.x * 65536) + 0.5f);
		int centerY = (int) ((scratch.y * 65536) + 0.5f);
		int centerZ = (int) ((scratch.z * 65536) + 0.5f);

		/** 3. loop for shapes, adjust vertex */
		Object3D shape = null;

		int counter = objects.size;

		for (int i = 0; i < counter; i++) {
			shape = (Object3D) objects.elementAt(i);

			/** <3.1> for each vertex, do a shift and a resize */
			int data[] = shape.positions.data;
			int position = shape.positions.offset;
			int vertexCount = (shape.positions.size / 3);

			for (int v = 0; v < vertexCount; v++) {
				/** <3.2> resize */
				data[position] = (int) ((data[position] - centerX) * distance);
				data[position + 1] = (int) ((data[position + 1] - centerY) * distance);
				data[position + 2] = (int) ((data[position + 2] - centerZ) * distance);
				position += 3;
			}
		}
	}

	/**
	 * Advances the animated textures of all materials.
	 */
	public final void updateTextures(float delta, boolean flag) {

		Material2 appearance;
		Bitmap2 texture;
		for (int i = 0, count = materials.size; i < count; i++) {
			appearance = ((Material2) materials.elementAt(i));

			texture = appearance.diffuseMap;
			if (texture != null && texture.animated) {

				// Each texture advances at most once per flag value, even when several materials
				// share it.
				if (texture.frameToggle != flag) {
					texture.update(delta);
					texture.frameToggle = flag;
				}
			}

			texture = appearance.activeMap;
			if (texture != null && texture.animated) {

				if (texture.frameToggle != flag) {
					texture.update(delta);
					texture.frameToggle = flag;
				}
			}
		}
	}

	public final void setMaterialFlags(int detailLevel) {
		for (int i = 0; i < materials.size; i++) {
			((Material2) materials.elementAt(i)).detailLevel = detailLevel;
		}
	}

	/**
	 * Takes the value as 16.16 fixed point, so 65536 is 1.0.
	 */
	public final void setDepthOffset(int fixed) {
		setDepthOffset(fixed / 65536f);
	}

	public final void setDepthOffset(float depthOffset) {
		/** update objects */
		for (int i = 0; i < objects.size; i++) {
			((Object3D) objects.elementAt(i)).depthOffset = depthOffset;
		}
	}

	/**
	 * The state argument is ignored and perspective correction is turned on for every object.
	 */
	public final void enablePerspectiveCorrection(boolean state) {
		/** update objects */
		for (int i = 0; i < objects.size; i++) {
			((Object3D) objects.elementAt(i)).perspectiveCorrection = true;
		}
	}

	/**
	 * release all resources related
	 */
	public final void dispose() {
		super.dispose();

		if (objects != null) {
			for (int i = 0, count = objects.size; i < count; i++) {
				((Object3D) objects.elementAt(i)).dispose();
			}
			objects.free();
			objects = null;
		}

		if (materials != null) {
			Material2 mat;
			for (int i = 0, count = materials.size; i < count; i++) {
				mat = (Material2) materials.elementAt(i);
				if (mat.diffuseMap != null) {
					mat.diffuseMap = null;
				}

				if (mat.activeMap != null) {
					mat.activeMap = null;
				}

				if (mat.bumpMap != null) {
					mat.bumpMap = null;
				}
				
				if (mat.nameTable != null) {
					mat.nameTable.clear();
					mat.nameTable = null;
				}
			}
			materials.free();
			materials = null;
		}

		if (lodGroups != null) {
			for (int i = 0, count = lodGroups.length; i < count; i++) {
				ObjectList group = lodGroups[i];
				for (int j = 0, counti = group.size; j < counti; j++) {
					((Object3D) group.elementAt(j)).dispose();
				}
				group.free();
				lodGroups[i] = null;
			}

			lodGroups = null;
		}

		if (collisionGrid != null) {
			collisionGrid.dispose();
			collisionGrid = null;
		}

		orientation = null;
		boundingBox = null;
	}

	public final void update() {

		if (objects != null) {
			for (int i = 0, count = objects.size; i < count; i++) {
				((Object3D) objects.elementAt(i)).release();
			}
		}

		if (lodGroups == null) {
			return;
		}

		// Goes over all LOD groups, while setFrame and setVisible stop at lodCount.
		for (int i = 0, count1 = lodGroups.length; i < count1; i++) {
			ObjectList lodGroup = lodGroups[i];

			for (int j = 0, count2 = lodGroup.size; j < count2; j++) {
				((Object3D) lodGroup.elementAt(j)).release();
			}
		}

	}

	public final void setFrame(int flag) {
		Object3D temp;
		int count = objects.size;

		for (int j = 0; j < count; j++) {
			temp = (Object3D) objects.elementAt(j);

			temp.buildBuffers(flag);
		}

		if (lodGroups == null) {
			return;
		}

		ObjectList lodGroup;

		for (int i = 0; i < lodCount; i++) {

			lodGroup = lodGroups[i];
			for (int j = 0, count2 = lodGroup.size; j < count2; j++) {
				((Object3D) lodGroup.elementAt(j)).buildBuffers(flag);
			}
		}

	}

	/**
	 * merge two groups together
	 */
	public final void merge(Group3D annex) {
		mergeWith(annex, true);
	}

	/**
	 * merge two groups together
	 */
	public final void mergeWith(Group3D annex, boolean destroy) {
		final ObjectList children = annex.objects;

		/** move all objects of the annex into this group */
		for (int i = 0, count = children.size; i < count; i++) {
			final Object3D shape = ((Object3D) children.elementAt(i));
			// The annex orientation is baked into each moved transform.
			shape.transform.multiply(annex.orientation, shape.transform);

			addObject(shape.renderState.toString(), shape);
			
			/** try merge texture List */
			int findTexture = materials.indexOf(shape.skinInfo);

			/** add; an object without a material adds none */
			if (findTexture == -1) {
				if (shape.skinInfo != null) materials.add(shape.skinInfo);
			} else {
				/** set mapping to existing */
				shape.skinInfo = (Material2) materials.elementAt(findTexture);
			}
		}

		/** empty the annex lists so the moved objects survive, then dispose it */
		if (destroy) {
			// Emptying the annex lists first keeps dispose from destroying the objects and
			// materials now owned by this group.
			annex.objects.clear();
			annex.materials.clear();

			annex.dispose();
		}
	}
}
