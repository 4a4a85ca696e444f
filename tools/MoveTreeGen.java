import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the raw files the chess set loads: the move trees read by app.engine.MoveNode.readTrees
 * and the placeholder piece meshes read by MeshBuffer.
 *
 * Run: java tools/MoveTreeGen.java src/main/res/raw
 *
 * Squares are those of BoardRenderer.buildBoard, indexed [file][rank][level]. A tree file holds
 * 10 x 14 x 11 records, level fastest; a record is a node in pre-order (file, rank, level, flag,
 * child count, then the children), or the byte -1 where no square is. Each square's root has one
 * flagged child per direction, with the root's own coordinates, whose children are the steps.
 */
public class MoveTreeGen
{
	static final int[][] ORTHOGONAL = { {1, 0}, {0, -1}, {-1, 0}, {0, 1} };
	static final int[][] DIAGONAL = { {1, 1}, {1, -1}, {-1, 1}, {-1, -1} };
	static final int[][] KNIGHT = { {1, 2}, {-1, 2}, {1, -2}, {-1, -2}, {2, 1}, {-2, 1}, {2, -1}, {-2, -1} };

	static class Node
	{
		int file, rank, level, maxLevel;
		boolean flagged;
		Node parent;
		List<Node> children = new ArrayList<Node>();

		Node(Node parent, int file, int rank, int level, boolean flagged)
		{
			this.parent = parent;
			this.file = file;
			this.rank = rank;
			this.level = level;
			this.flagged = flagged;
			maxLevel = parent == null ? level : Math.max(parent.maxLevel, level);
		}

		int depth()
		{
			return parent == null ? 0 : parent.depth() + 1;
		}

		void write(DataOutputStream out) throws IOException
		{
			if (children.size() > 127)
				throw new IllegalStateException("more than 127 children");
			out.writeByte(file);
			out.writeByte(rank);
			out.writeByte(level);
			out.writeByte(flagged ? 1 : 0);
			out.writeByte(children.size());
			for (Node child : children)
				child.write(out);
		}
	}

	/** The squares of BoardRenderer.buildBoard. */
	static boolean exists(int f, int r, int l)
	{
		if (l == 3 || l == 5 || l == 7)
			return f >= 3 && f <= 6 && r >= l && r <= l + 3;
		if (f != 2 && f != 3 && f != 6 && f != 7)
			return false;
		switch (l) {
			case 2: return r == 2 || r == 3 || r == 6 || r == 7;
			case 4: return r >= 2 && r <= 9;
			case 6: return r >= 4 && r <= 11;
			case 8: return r == 6 || r == 7 || r >= 10 && r <= 11;
			default: return false;
		}
	}

	/** Main-level squares are never hidden. */
	static boolean alwaysVisible(int f, int r, int l)
	{
		return l % 2 == 1 && exists(f, r, l);
	}

	static List<Integer> levels(int f, int r)
	{
		List<Integer> list = new ArrayList<Integer>();
		if (f < 0 || f > 9 || r < 0 || r > 13)
			return list;
		for (int l = 2; l <= 8; l++)
			if (exists(f, r, l))
				list.add(l);
		return list;
	}

	/**
	 * True if MoveNode's column-crossing filter drops this node whatever attack boards are shown:
	 * the path would pass under a main-level square.
	 */
	static boolean alwaysPruned(Node p, int f, int r, int l)
	{
		if (l > p.level) {
			for (Node a = p; a.parent.parent != null; a = a.parent)
				for (int i = l; i > a.level; i--)
					if (alwaysVisible(a.file, a.rank, i))
						return true;
		} else {
			for (int i = p.maxLevel; i > p.level; i--)
				if (alwaysVisible(p.file, p.rank, i))
					return true;
		}
		return false;
	}

	/** Every square of each step's column, each with all squares of the next step as children. */
	static void product(Node p, int df, int dr, int step, int maxSteps, Node root)
	{
		int f = root.file + step * df, r = root.rank + step * dr;
		for (int l : levels(f, r)) {
			if (alwaysPruned(p, f, r, l))
				continue;
			Node n = new Node(p, f, r, l, false);
			p.children.add(n);
			if (step < maxSteps)
				product(n, df, dr, step + 1, maxSteps, root);
		}
	}

	/** The lower squares of each column are leaves; the top square goes on to the next column. */
	static void spine(Node p, int df, int dr, int step, Node root)
	{
		List<Integer> column = levels(root.file + step * df, root.rank + step * dr);
		if (column.isEmpty())
			return;
		Node top = null;
		for (int l : column) {
			top = new Node(p, root.file + step * df, root.rank + step * dr, l, false);
			p.children.add(top);
		}
		spine(top, df, dr, step + 1, root);
	}

	interface Shape
	{
		void fill(Node root);
	}

	static Shape lines(final int[][] dirs, final int maxSteps, final boolean spineShape)
	{
		return new Shape() {
			public void fill(Node root)
			{
				for (int[] d : dirs) {
					Node start = new Node(root, root.file, root.rank, root.level, true);
					if (spineShape)
						spine(start, d[0], d[1], 1, root);
					else
						product(start, d[0], d[1], 1, maxSteps, root);
					if (!start.children.isEmpty())
						root.children.add(start);
				}
			}
		};
	}

	static Shape pawn(final int dir)
	{
		return new Shape() {
			public void fill(Node root)
			{
				lines(new int[][] { {0, dir} }, 2, false).fill(root);
				lines(new int[][] { {-1, dir}, {1, dir} }, 1, false).fill(root);
			}
		};
	}

	static final int[][] PINS = { {3, 3}, {5, 5}, {6, 3}, {8, 5}, {7, 7}, {10, 7} };

	static boolean isPin(int f, int r, int l)
	{
		if (f != 3 && f != 6)
			return false;
		for (int[] pin : PINS)
			if (pin[0] == r && pin[1] == l)
				return true;
		return false;
	}

	/**
	 * Attack boards step to a neighbouring pin on their own side (levels at most one main level
	 * apart, ranks at most three apart) or across to the same pin on the other side. The alt
	 * tables also let a board turn over on its own pin.
	 */
	static Shape attackBoard(final boolean alt)
	{
		return new Shape() {
			public void fill(Node root)
			{
				if (!isPin(root.file, root.rank, root.level))
					return;
				for (int f : new int[] { 3, 6 }) {
					for (int[] pin : PINS) {
						boolean same = f == root.file && pin[0] == root.rank && pin[1] == root.level;
						boolean near = f == root.file ? Math.abs(pin[0] - root.rank) <= 3 && Math.abs(pin[1] - root.level) <= 2
								: pin[0] == root.rank && pin[1] == root.level;
						if (same ? alt : near) {
							Node step = new Node(root, root.file, root.rank, root.level, true);
							step.children.add(new Node(step, f, pin[0], pin[1], false));
							root.children.add(step);
						}
					}
				}
			}
		};
	}

	static byte[] trees(Shape shape) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int f = 0; f < 10; f++)
			for (int r = 0; r < 14; r++)
				for (int l = 0; l < 11; l++) {
					if (!exists(f, r, l)) {
						out.writeByte(-1);
						continue;
					}
					Node root = new Node(null, f, r, l, false);
					shape.fill(root);
					root.write(out);
				}
		out.flush();
		return bytes.toByteArray();
	}

	// ---- piece meshes: flat-shaded solids standing on y = 0, one shape per piece type ----

	static class Mesh
	{
		List<float[]> vertices = new ArrayList<float[]>();
		List<float[]> normals = new ArrayList<float[]>();

		/** Adds a triangle wound counter-clockwise as seen from outside (away from the axis). */
		void triangle(float[] a, float[] b, float[] c, float[] inside)
		{
			float[] u = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
			float[] v = { c[0] - a[0], c[1] - a[1], c[2] - a[2] };
			float[] n = { u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0] };
			float[] out = { (a[0] + b[0] + c[0]) / 3 - inside[0], (a[1] + b[1] + c[1]) / 3 - inside[1], (a[2] + b[2] + c[2]) / 3 - inside[2] };
			if (n[0] * out[0] + n[1] * out[1] + n[2] * out[2] < 0) {
				float[] t = b;
				b = c;
				c = t;
				n = new float[] { -n[0], -n[1], -n[2] };
			}
			float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
			n = new float[] { n[0] / len, n[1] / len, n[2] / len };
			for (float[] p : new float[][] { a, b, c }) {
				vertices.add(p);
				normals.add(n);
			}
		}
	}

	static float[] ring(int sides, float radius, float y, int i)
	{
		double angle = 2 * Math.PI * i / sides + Math.PI / sides;
		return new float[] { (float) (radius * Math.cos(angle)), y, (float) (radius * Math.sin(angle)) };
	}

	/** A prism (top radius = bottom radius), frustum or pyramid (top radius 0) on a regular polygon. */
	static Mesh solid(int sides, float bottom, float top, float height)
	{
		Mesh mesh = new Mesh();
		float[] inside = { 0, height / 2, 0 };
		float[] base = { 0, 0, 0 }, apex = { 0, height, 0 };
		for (int i = 0; i < sides; i++) {
			float[] b0 = ring(sides, bottom, 0, i), b1 = ring(sides, bottom, 0, i + 1);
			mesh.triangle(base, b0, b1, inside);
			if (top == 0) {
				mesh.triangle(b0, b1, apex, inside);
			} else {
				float[] t0 = ring(sides, top, height, i), t1 = ring(sides, top, height, i + 1);
				mesh.triangle(b0, b1, t1, inside);
				mesh.triangle(b0, t1, t0, inside);
				mesh.triangle(apex, t0, t1, inside);
			}
		}
		return mesh;
	}

	static byte[] floats(List<float[]> list) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(list.size() * 3);
		for (float[] p : list)
			for (float value : p)
				out.writeFloat(value);
		return bytes.toByteArray();
	}

	static byte[] indexes(int count) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(count);
		for (int i = 0; i < count; i++)
			out.writeShort(i);
		return bytes.toByteArray();
	}

	static void write(File dir, String name, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
		System.out.println(name + ": " + data.length + " bytes");
	}

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 0 ? args[0] : "src/main/res/raw");
		dir.mkdirs();
		write(dir, "tree_king.bin", trees(lines(concat(ORTHOGONAL, DIAGONAL), 1, false)));
		write(dir, "tree_queen.bin", trees(lines(concat(ORTHOGONAL, DIAGONAL), 99, false)));
		write(dir, "tree_queen_alt.bin", trees(lines(concat(ORTHOGONAL, DIAGONAL), 99, true)));
		write(dir, "tree_bishop.bin", trees(lines(DIAGONAL, 99, false)));
		write(dir, "tree_knight.bin", trees(lines(KNIGHT, 1, false)));
		write(dir, "tree_rook.bin", trees(lines(ORTHOGONAL, 99, false)));
		write(dir, "tree_rook_alt.bin", trees(lines(ORTHOGONAL, 99, true)));
		write(dir, "tree_pawn_black.bin", trees(pawn(-1)));
		write(dir, "tree_pawn_white.bin", trees(pawn(1)));
		write(dir, "tree_board.bin", trees(attackBoard(false)));
		write(dir, "tree_board_alt.bin", trees(attackBoard(true)));

		// K Q B N R P L: box, cylinder, cone, wedge, frustum, pyramid, flat hexagon; heights fall
		// from the king down to the pawn, and the attack-board stub is the lowest
		String[] names = { "king", "queen", "bishop", "knight", "rook", "pawn", "attackboard" };
		Mesh[] meshes = {
			solid(4, 1.1f, 1.1f, 5.0f),
			solid(12, 1.1f, 1.1f, 4.5f),
			solid(12, 1.2f, 0f, 4.0f),
			solid(3, 1.3f, 1.3f, 3.5f),
			solid(4, 1.4f, 0.9f, 3.0f),
			solid(4, 1.1f, 0f, 2.4f),
			solid(6, 1.0f, 1.0f, 0.6f)
		};
		for (int i = 0; i < names.length; i++) {
			write(dir, names[i] + "_vertices.bin", floats(meshes[i].vertices));
			write(dir, names[i] + "_normals.bin", floats(meshes[i].normals));
			write(dir, names[i] + "_indexes.bin", indexes(meshes[i].vertices.size()));
		}
	}

	static int[][] concat(int[][] a, int[][] b)
	{
		int[][] all = new int[a.length + b.length][];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
